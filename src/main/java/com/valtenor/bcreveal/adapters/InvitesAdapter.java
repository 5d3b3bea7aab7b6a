/*
 * Lists team invites, one row per invite, inflated from row_app and recycled through a ViewHolder
 * kept in each view's tag. The holder's bind writes the invite's team ID into the name field and
 * the team name into the email field.
 */
package com.valtenor.bcreveal.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCTeamInvite;

import java.util.List;

public class InvitesAdapter extends ArrayAdapter<BCTeamInvite> {

    private Activity activity;
    /**
     * Reassigned on each getView call to the holder of the row being filled.
     */
    private ViewHolder holder;

    public InvitesAdapter(Context context, int resource, List<BCTeamInvite> list) {
        super(context, resource, list);
        // Requires an Activity context, whose layout inflater builds the rows.
        activity = (Activity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The inflated layout must contain tv_name, tv_email and iv_more, or the holder's
            // injection fails.
            convertView = inflater.inflate(R.layout.row_app, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bind(getItem(position));

        return convertView;
    }

    class ViewHolder {

        @InjectView(R.id.tv_name) TextView tv_name;
        @InjectView(R.id.tv_email) TextView tv_email;
        @InjectView(R.id.iv_more) View iv_more;

        public ViewHolder (View view) {
            ButterKnife.inject(this, view);
        }

        public void bind(BCTeamInvite invite) {
            tv_name.setText(invite.getTeamID());
            tv_email.setText(invite.getTeamName());
        }
    }
}
