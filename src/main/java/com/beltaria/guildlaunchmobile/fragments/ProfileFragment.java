/*
 * Fills the navigation header with the signed-in user's picture and handle, or the text Guest.
 * Once the hosting activity is created, the two views are looked up in the activity's hierarchy
 * and setUpNavigation reads Application.user once to fill them; nothing here refreshes them later.
 */
package com.beltaria.guildlaunchmobile.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.core.MyVolley;
import com.beltaria.guildlaunchmobile.models.User;

public class ProfileFragment extends Fragment
{
    private ImageView imageUserPic;
    private TextView textUsername;

    public ProfileFragment()
    {
         // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Looked up through the activity, so these ids must exist in the activity's layout by the
        // time onActivityCreated runs.
        imageUserPic = (ImageView) this.getActivity().findViewById(R.id.imageUserPic);
        textUsername = (TextView) this.getActivity().findViewById(R.id.textUsername);
        setUpNavigation();
    }

    void setUpNavigation()
    {
        if(Application.isGuest == false)
        {
           User user = Application.user;
            // A signed-in state with no user object leaves both views untouched.
            if (user != null)
            {
                // A null or empty iconURL skips the download and keeps the layout's current
                // picture.
                if (user.iconURL != null && !user.iconURL.contentEquals(""))
                {
                    ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley calls this right away with a null bitmap when the image is
                            // not cached, then again with the bitmap, so the null check skips the
                            // first call.
                            if (response.getBitmap() != null) {
                                Bitmap downloadedBitmap = response.getBitmap();
                                imageUserPic.setImageBitmap(downloadedBitmap);
                            }
                        }
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    };
                    ImageLoader imageLoader = MyVolley.getImageLoader();
                    imageLoader.get(user.iconURL, imageListener);
                }
                if (user.info.handle != null)
                {
                    textUsername.setText(user.info.handle);
                }
            }
        }
        else
        {
            textUsername.setText("Guest");
        }
    }
}
