/*
 * Lists team members as rows showing name, email and a Gravatar avatar. getView inflates each row
 * once, keeps its ViewHolder in the view tag, and reuses both when the row is recycled. bind then
 * fills the text and starts an asynchronous Picasso load of the avatar. The constructor's context
 * must be an Activity, since it is cast and then used for inflating, resources and Picasso.
 */
package com.valtenor.bcreveal.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCPerson;
import com.squareup.picasso.Picasso;

import fr.tkeunebr.gravatar.Gravatar;

import java.util.List;

public class TeammatesAdapter extends ArrayAdapter<BCPerson> {

    /**
     * Holds only the holder from the most recent getView call; each row's own holder lives in its
     * view tag.
     */
    private ViewHolder holder;
    private Activity activity;

    public TeammatesAdapter(Context context, int resource, List<BCPerson> objects) {
        super(context, resource, objects);
        activity = (Activity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_teammate, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bind(getItem(position));

        return convertView;
    }


    class ViewHolder {

        @InjectView(R.id.iv_user)
        ImageView iv_user;

        @InjectView(R.id.tv_name)
        TextView tv_name;

        @InjectView(R.id.tv_email)
        TextView tv_email;

        @InjectView(R.id.iv_more)
        View iv_more;

        public ViewHolder(View v) {
            ButterKnife.inject(this, v);
        }

        public void bind(BCPerson person) {
            tv_name.setText(person.getName());
            tv_email.setText(person.getEmail());

            // The avatar is requested at the view's dimension in pixels, so the image size matches
            // the view.
            int px = activity.getResources().getDimensionPixelSize(R.dimen.avatar_image_view_size);
            // force404 makes Gravatar return an error for emails that have no avatar. Picasso then
            // shows the error drawable instead of a default Gravatar image, and the placeholder
            // covers the time while loading.
            String gravatarURL = Gravatar.init()
                    .with(person.getEmail())
                    .force404()
                    .size(px)
                    .build();

            Picasso.with(activity)
                    .load(gravatarURL)
                    .placeholder(R.drawable.gravatar_white)
                    .error(R.drawable.gravatar_white)
                    .into(iv_user);
        }

    }
}
