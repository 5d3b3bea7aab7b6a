/*
 * Lists teams as rows with the team name, counts of beacons, sites and apps, and a sentence about
 * the user's role. getView inflates each row once, keeps its ViewHolder in the tag, and rebinds it
 * when the row is recycled. bind builds the role sentence and bolds the owner's name and the role
 * at computed offsets. Those offsets depend on the exact wording of the sentence. The
 * constructor's context must be an Activity.
 */
package com.valtenor.bcreveal.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCTeam;

import java.util.List;

public class TeamsAdapter extends ArrayAdapter<BCTeam> {

    /**
     * Holds only the holder from the most recent getView call; each row's own holder lives in its
     * view tag.
     */
    private ViewHolder holder;
    private Activity activity;

    public TeamsAdapter(Context context, int resource, List<BCTeam> objects) {
        super(context, resource, objects);
        activity = (Activity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_team, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bind(getItem(position));

        return convertView;
    }


    class ViewHolder {

        @InjectView(R.id.tv1)
        TextView tv1;

        @InjectView(R.id.tv_sites)
        TextView tv_sites;

        @InjectView(R.id.tv_apps)
        TextView tv_apps;

        @InjectView(R.id.tv_beacons)
        TextView tv_beacons;

        @InjectView(R.id.tv_role)
        TextView tv_role;

        public ViewHolder(View v) {
            ButterKnife.inject(this, v);
        }

        public void bind(BCTeam team) {
            tv1.setText(team.getName());
            tv_beacons.setText(Integer.toString(team.getBeaconCount()) + " Beacons");
            tv_sites.setText(Integer.toString(team.getSiteCount()) + " Sites");
            tv_apps.setText(Integer.toString(team.getAppCount()) + " Apps");

            // The sentence and its span offsets need both the owner and the role, so either one
            // missing falls through to the fallback text.
            if((team.getOwner()!=null) && (team.getTeamRole()!=null)) {
                tv_role.setText("Your role in " + team.getOwner().getName() + "'s team is " + team.getTeamRole().getDisplayName(), TextView.BufferType.SPANNABLE);
                Spannable sp = new SpannableString( tv_role.getText() );
                // 13 is the length of "Your role in ", so the span starts at the owner's name, and
                // the extra 2 covers "'s". For owner "Ann", characters 13 to 18 are bolded, which
                // is "Ann's".
                sp.setSpan( new StyleSpan(Typeface.BOLD), 13, 13 + team.getOwner().getName().length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                tv_role.setText(sp);

                // Wrapping the already spanned text keeps the first bold span, because
                // SpannableString copies the spans of the text it wraps.
                Spannable sp2 = new SpannableString( tv_role.getText() );
                // The role ends the sentence, so counting back from the end finds it. With owner
                // "Ann" and role "Admin", the text has 32 characters and the span runs from 27 to
                // 32.
                int start = tv_role.getText().length() - team.getTeamRole().getDisplayName().length();
                int end = tv_role.getText().length();
                sp2.setSpan( new StyleSpan(Typeface.BOLD), start , end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                tv_role.setText(sp2);
            }
            else {
                tv_role.setText("Unknown Owner");
            }
        }

    }
}
