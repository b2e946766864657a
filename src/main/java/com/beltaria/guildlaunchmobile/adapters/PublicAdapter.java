/*
 * Builds each row of a chat-style message list, picking one of four bubble layouts by the link
 * found in the message text. getView runs both link extractors over the message and keeps the last
 * link found, with a www-style match winning over a scheme match. It then inflates an image, gif,
 * YouTube or plain-text bubble, sizing every part as a percentage of MainActivity.width and
 * height, with text sizes from screenInches. Rows whose guild id equals the signed-in user's id
 * are pushed right in a white bubble labelled "Me"; other rows sit left in a blue bubble.
 * convertTime turns the server timestamp into the shown time.
 */
package com.beltaria.guildlaunchmobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.MainActivity;
import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.VideoActivity;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.database.MyQuery;
import com.beltaria.guildlaunchmobile.geterseter.Presence_geterseter;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The adapter builds a new row on every getView call and never reuses the recycled view, so no
 * view holder or reset logic exists to keep in step.
 */
public class PublicAdapter extends BaseAdapter {

    /**
     * Kept as an Activity, not a plain Context, because the share handlers call finish() on it.
     * The link and video handlers also start activities from it.
     */
    private Activity context;
    /**
     * The constructor stores the caller's list itself, not a copy. getCount and getView read it
     * live, and click handlers read it again by position when tapped.
     */
    private ArrayList<Presence_geterseter> presence_geterseter;
    private MyQuery query;
    private String[] str;
	private static final String YoutubeDeveloperKey = "YOUR_YOUTUBE_API_KEY";

    /**
     * Takes a raw ArrayList whose elements must be Presence_geterseter. getView reads them through
     * the typed field, so a wrong element type fails inside getView's try and gives an empty row.
     */
    public PublicAdapter(Activity context, ArrayList presence_geterseter) {
        super();
        this.context = context;
        this.presence_geterseter = presence_geterseter;
    }


    @Override
    public int getCount() {
        // Row count is the list size; an empty list shows no rows.
        return presence_geterseter.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the message object. A caller that needs
        // the message must index the list itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they change when items are inserted or removed.
        return position;
    }



    /**
     * Field initializers run while the constructor runs, so Application.user must be non-null when
     * the adapter is created. A later change of user is not seen by rows built afterwards.
     */
    String userId=Application.user.id;
    /**
     * Each call inflates a fresh container, adds exactly one bubble to its LinearLayout ll, and
     * returns it. If anything in the try throws, the exception is printed and the container is
     * returned without a bubble, so one bad message shows as a blank row.
     */
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the layout params of the XML root, which is why each
        // bubble gets its params set in code below.
        View view_main = inflater1.inflate(R.layout.adapter_public,null);
        try {

            LinearLayout ll= (LinearLayout)view_main.findViewById(R.id.ll);
            List<String> extractedUrlsVedio= extractUrls(presence_geterseter.get(position).getArr_Message());
            String imageVideorl1="";
            for (String urls : extractedUrlsVedio) {
                imageVideorl1 = urls;
            }
            List<String> extractedUrlsImageVideo= extractUrlsWWW(presence_geterseter.get(position).getArr_Message());
            for (String urls : extractedUrlsImageVideo) {
                imageVideorl1 = urls;
            }
            final String imageVideorl = imageVideorl1;
            // Logs the chosen link, which is the empty string when the message has none.
            Log.i("Video Url", imageVideorl);

            // Pick the bubble layout by the kind of link found in the message
            if(imageVideorl.contains(".png")||imageVideorl.contains(".jpg")||imageVideorl.contains(".jpeg")||imageVideorl.contains(".tif")){
                // Image bubble: the link is tested with contains, so an extension anywhere in it
                // counts, and image extensions are checked before .gif or YouTube.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.imageinflate,null);
                // Widths are integer arithmetic with the multiply done first. On a 1080-pixel-wide
                // screen the bubble is 1080*90/100 = 972 pixels, with a bottom margin of 5% of the
                // height.
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(MainActivity.width * 90/100, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout llImage= (RelativeLayout)view.findViewById(R.id.llImage);
                rlParams.setMargins(0,0, 0, MainActivity.height*5/100);
                llImage.setLayoutParams(rlParams);

                // Square avatar of 8% of the width; 1080*8/100 truncates 86.4 to 86 pixels.
                RelativeLayout.LayoutParams Imageparam=new RelativeLayout.LayoutParams(MainActivity.width*8/100,MainActivity.width*8/100);
                Imageparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                Imageparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                Imageparam.setMargins(MainActivity.width*3/100,MainActivity.height*1/100,0,0);

                ImageView imageurl = (ImageView) view.findViewById(R.id.ivImage);
                // Loads the sender's avatar from the message's image field, separately from the
                // linked picture.
                Picasso.with(context).load(presence_geterseter.get(position).getArr_image()).into(imageurl);
                imageurl.setLayoutParams(Imageparam);

                // Share icon is 17% by 10% of the width, pinned to the top right of the bubble.
                RelativeLayout.LayoutParams ivShareParam=new RelativeLayout.LayoutParams(MainActivity.width*17/100,MainActivity.width*10/100);
                ivShareParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ivShareParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ivShareParam.setMargins(MainActivity.width*1/100,MainActivity.width*1/100,MainActivity.width*4/100,MainActivity.width*1/100);

                ImageView ivshare = (ImageView)view.findViewById(R.id.ivShare);
                ivshare.setLayoutParams(ivShareParam);
                // position is captured final, so the tap reads the list again at click time. It
                // stores whatever message is at that index when tapped.
                ivshare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // commit() writes synchronously, so "myShareContent" is stored before
                        // finish() closes this screen and whichever screen comes back can read it.
                        SharedPreferences userValue=context.getSharedPreferences("userValue", Context.MODE_PRIVATE);
                        SharedPreferences.Editor userValueDataEditor=userValue.edit();
                        userValueDataEditor.putString("myShareContent",presence_geterseter.get(position).getArr_Message());
                        userValueDataEditor.commit();
                        context.finish();
                    }
                });

                RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                TextView name= (TextView) view.findViewById(R.id.tvName);
                // The sender name sits below the divider line, under the picture, not at the top
                // of the bubble.
                RelativeLayout.LayoutParams param1=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param1.addRule(RelativeLayout.BELOW, R.id.ivLine);
                name.setText(presence_geterseter.get(position).getArr_senderName());
                // setTextSize(float) takes scaled pixels, so a 5-inch screen gives 10sp text.
                name.setTextSize((float) (MainActivity.screenInches*2.0));
                param1.setMargins(MainActivity.width * 3 / 100, MainActivity.height * 1 / 100, 0, MainActivity.height * 1 / 100);
                name.setLayoutParams(param1);

                // The linked picture is 25% of the width by 15% of the height, centered below the
                // avatar. FIT_XY stretches it to that box whatever its aspect ratio.
                RelativeLayout.LayoutParams LinkImageparam=new RelativeLayout.LayoutParams((MainActivity.width*25/100), (MainActivity.height*15/100));
                LinkImageparam.addRule(RelativeLayout.CENTER_IN_PARENT);
                LinkImageparam.addRule(RelativeLayout.BELOW, R.id.ivImage);
                LinkImageparam.setMargins(0,0,0,MainActivity.height*2/100);
                ImageView iv= (ImageView) view.findViewById(R.id.linkImage);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                // The extracted link itself is the picture URL, so a link with text after the
                // extension still goes to Picasso as it stands.
                Picasso.with(context).load(imageVideorl).into(iv);
                iv.setLayoutParams(LinkImageparam);

                // Divider runs full width under the linked picture; name and time both hang below
                // it.
                RelativeLayout.LayoutParams ivLineparam=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ivLineparam.addRule(RelativeLayout.BELOW, R.id.linkImage);
                ImageView ivLine = (ImageView) view.findViewById(R.id.ivLine);
                ivLine.setLayoutParams(ivLineparam);

                // The time starts halfway across the bubble: 50% of the width as the left margin.
                RelativeLayout.LayoutParams tvTimeparam= new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvTimeparam.addRule(RelativeLayout.BELOW, R.id.ivLine);
                tvTimeparam.setMargins(MainActivity.width*50/100,MainActivity.height*1/100, 0, MainActivity.height*1/100);
                TextView tvTime= (TextView) view.findViewById(R.id.tvTime);
                tvTime.setText(convertTime(presence_geterseter.get(position).getArr_createdTime()));
                tvTime.setTextSize((float) (MainActivity.screenInches*2.0));
                tvTime.setLayoutParams(tvTimeparam);

                // getArr_guildId is compared with the signed-in user's id. A null guild id throws
                // here and is caught below, giving an empty row.
                if(presence_geterseter.get(position).getArr_guildId().equals(userId)){
                    // The user's own message is pushed to the right and its sender name is
                    // replaced with "Me".
                    ll.setGravity(Gravity.RIGHT);
                    llImage.setBackgroundResource(R.drawable.white_chat_500x100);
                    ivLine.setBackgroundResource(R.drawable.white_chat_line);
                    name.setText("Me");
                }else{
                    // Params already passed to setLayoutParams are the same objects the views
                    // hold. Changing their margins here still applies because the row has not been
                    // laid out yet. Other people's bubbles get slightly larger left insets.
                    ll.setGravity(Gravity.LEFT);
                    llImage.setBackgroundResource(R.drawable.blue_chat_500x100);
                    ivLine.setBackgroundResource(R.drawable.blue_chat_line);
                    // The cast applies to width*2.5 before the integer division: 1080*2.5 = 2700,
                    // and 2700/100 = 27 pixels.
                    ivLineparam.setMargins((int) (MainActivity.width * 2.5)/100, MainActivity.width*2/100, 0, 0);
                    tvTimeparam.setMargins(MainActivity.width*53/100,MainActivity.height*1/100, 0, MainActivity.height*1/100);
                    Imageparam.setMargins(MainActivity.width*4/100,MainActivity.height*2/100,0,0);
                    param1.setMargins(MainActivity.width * 5 / 100, MainActivity.height * 1 / 100, 0, MainActivity.height * 1 / 100);
                }
                // The finished bubble goes into ll, whose gravity set just above decides which
                // side it sits on.
                ll.addView(view);

            }else if(imageVideorl.contains(".gif")){
                // Gif bubble: the gif URL is loaded into a new WebView of 35% by 25% of the
                // screen, 18% in from the left, not through Picasso like the other pictures.
                LinearLayout.LayoutParams WebViewparam=new LinearLayout.LayoutParams((MainActivity.width*35/100),MainActivity.height*25/100);
                WebViewparam.gravity=Gravity.CENTER_VERTICAL;
                WebViewparam.setMargins((MainActivity.width*18/100),MainActivity.height*3/100,0,0);
               WebView webView = new WebView(context);
                // Overview mode with a wide viewport zooms the loaded page out to fit the
                // WebView's width.
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                // Transparent so the bubble drawable behind the WebView shows around the gif.
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.loadUrl(imageVideorl);
                webView.setLayoutParams(WebViewparam);


                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.gifinflate,null);
                // The bubble is 90% of the width, with a 2% top margin and 2% bottom padding of
                // the height.
                RelativeLayout.LayoutParams LayoutParams1 = new RelativeLayout.LayoutParams(MainActivity.width * 90/100, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout llGifImage= (RelativeLayout)view.findViewById(R.id.llGifImage);
                LayoutParams1.setMargins(0, MainActivity.height * 2 / 100, 0, 0);
                llGifImage.setPadding(0, 0, 0, (MainActivity.height * 2 / 100));
                llGifImage.setLayoutParams(LayoutParams1);

                RelativeLayout.LayoutParams ivparam=new RelativeLayout.LayoutParams(MainActivity.width*8/100,MainActivity.width*8/100);
                ivparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ivparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ivparam.setMargins(MainActivity.width*3/100,MainActivity.height*1/100,0,0);

                ImageView imageurl = (ImageView) view.findViewById(R.id.ivImage);
                Picasso.with(context).load(presence_geterseter.get(position).getArr_image()).into(imageurl);
                imageurl.setLayoutParams(ivparam);

                RelativeLayout.LayoutParams ivShareParam=new RelativeLayout.LayoutParams(MainActivity.width*17/100,MainActivity.width*10/100);
                ivShareParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ivShareParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ivShareParam.setMargins(MainActivity.width*1/100,MainActivity.width*1/100,MainActivity.width*4/100,MainActivity.width*1/100);

                ImageView ivshare = (ImageView)view.findViewById(R.id.ivShare);
                ivshare.setLayoutParams(ivShareParam);
               ivshare.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       SharedPreferences userValue=context.getSharedPreferences("userValue", Context.MODE_PRIVATE);
                       SharedPreferences.Editor userValueDataEditor=userValue.edit();
                       userValueDataEditor.putString("myShareContent",presence_geterseter.get(position).getArr_Message());
                       userValueDataEditor.commit();

                       context.finish();
                   }
               });

                RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                TextView name= (TextView) view.findViewById(R.id.tvName);
                RelativeLayout.LayoutParams param1=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param1.addRule(RelativeLayout.BELOW, R.id.ivLine);
                name.setText(presence_geterseter.get(position).getArr_senderName());
                name.setTextSize((float) (MainActivity.screenInches*2.0));
                // For a 1920-pixel-high screen the name's top margin is (int)(1920*2.8)/100 =
                // 5376/100 = 53 pixels.
                param1.setMargins(MainActivity.width*2/100,(int) (MainActivity.height*2.8)/100, 0, 0);
                name.setLayoutParams(param1);

                // The WebView is created per row and placed into the llWeb holder from the
                // inflated layout; the divider is then anchored below that holder.
                LinearLayout llWeb= (LinearLayout)view.findViewById(R.id.llWeb);
                llWeb.setPadding(0, MainActivity.height * 2 / 100, 0, 0);
                llWeb.addView(webView);

                RelativeLayout.LayoutParams Lineparam=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                Lineparam.addRule(RelativeLayout.BELOW, R.id.llWeb);
                ImageView ivLine = (ImageView) view.findViewById(R.id.ivLine);
                ivLine.setLayoutParams(Lineparam);

                RelativeLayout.LayoutParams ivTimeparam= new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ivTimeparam.addRule(RelativeLayout.BELOW, R.id.ivLine);
                ivTimeparam.setMargins(MainActivity.width*50/100,MainActivity.height*1/100, 0, MainActivity.height*1/100);
                TextView tvTime= (TextView) view.findViewById(R.id.tvTime);
                tvTime.setText(convertTime(presence_geterseter.get(position).getArr_createdTime()));
                tvTime.setTextSize((float) (MainActivity.screenInches*2.0));
                tvTime.setLayoutParams(ivTimeparam);

                if(presence_geterseter.get(position).getArr_guildId().equals(userId)){
                    ll.setGravity(Gravity.RIGHT);
                    llGifImage.setBackgroundResource(R.drawable.white_chat_500x100);
                    ivLine.setBackgroundResource(R.drawable.white_chat_line);
                    name.setText("Me");
                }else{
                    ll.setGravity(Gravity.LEFT);
                    llGifImage.setBackgroundResource(R.drawable.blue_chat_500x100);
                    ivLine.setBackgroundResource(R.drawable.blue_chat_line);
                    ivparam.setMargins(MainActivity.width*4/100,MainActivity.height*2/100,0,0);
                    Lineparam.setMargins((int) (MainActivity.width * 2.5)/100, MainActivity.width*2/100, 0, 0);
                    // For others' gif rows the name loses its top margin and gets a bottom margin
                    // of 2% of the height instead.
                    param1.setMargins(MainActivity.width * 5 / 100, 0, 0, MainActivity.height * 2 / 100);
                    ivTimeparam.setMargins(MainActivity.width * 53 / 100, MainActivity.height * 1 / 100, 0, MainActivity.height * 1 / 100);
                }
                ll.addView(view);
            }else if((imageVideorl.contains("https://youtu"))||(imageVideorl.contains("http://youtu"))||(imageVideorl.contains("@http://www.youtu"))||(imageVideorl.contains("www.m.youtu"))||(imageVideorl.contains("http://www.m.youtu"))||(imageVideorl.contains("https://www.m.youtu"))||(imageVideorl.contains("www.youtube"))){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row body comes from the activity_video layout. It holds a thumbnail, a play
                // icon, the avatar, the name, the message text and the time.
                View view = inflater.inflate(R.layout.activity_video,null);

                RelativeLayout.LayoutParams LayoutParams1 = new RelativeLayout.LayoutParams(MainActivity.width * 90/100, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout linear_fragment = (RelativeLayout) view.findViewById(R.id.thumbnil_layout);
                LayoutParams1.setMargins(0, MainActivity.height * 2 / 100, 0, 0);
                linear_fragment.setPadding(0, 0, 0, MainActivity.height * 2 / 100);
                linear_fragment.setLayoutParams(LayoutParams1);

                ImageView ivImage=(ImageView)view.findViewById(R.id.ivImage);
                ImageView ivYoutubeIcon=(ImageView)view.findViewById(R.id.ivYoutubeIcon);

                // Play icon is 10% of the width by 7% of the height, centered over the thumbnail.
                RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(MainActivity.width * 10/100, MainActivity.height*7/100);
                rlparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                ivYoutubeIcon.setLayoutParams(rlparams);

                RelativeLayout.LayoutParams ivParam=new RelativeLayout.LayoutParams(MainActivity.width*8/100,MainActivity.width*8/100);
                ivParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ivParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ivParam.setMargins(MainActivity.width*3/100,MainActivity.height*1/100,0,0);

                ImageView imageurl = (ImageView) view.findViewById(R.id.ivProfileImage);
                Picasso.with(context).load(presence_geterseter.get(position).getArr_image()).into(imageurl);
                imageurl.setLayoutParams(ivParam);

                RelativeLayout.LayoutParams ivShareParam=new RelativeLayout.LayoutParams(MainActivity.width*17/100,MainActivity.width*10/100);
                ivShareParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ivShareParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ivShareParam.setMargins(MainActivity.width*1/100,MainActivity.width*1/100,MainActivity.width*4/100,MainActivity.width*1/100);

                ImageView ivshare = (ImageView)view.findViewById(R.id.ivShare);
                ivshare.setLayoutParams(ivShareParam);
                ivshare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences userValue=context.getSharedPreferences("userValue", Context.MODE_PRIVATE);
                        SharedPreferences.Editor userValueDataEditor=userValue.edit();
                        userValueDataEditor.putString("myShareContent",presence_geterseter.get(position).getArr_Message());
                        userValueDataEditor.commit();
                        context.finish();
                    }
                });

                RelativeLayout.LayoutParams Profileparam=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                Profileparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                Profileparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                TextView name= (TextView) view.findViewById(R.id.tvName);
                RelativeLayout.LayoutParams Profileparam1=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                Profileparam1.addRule(RelativeLayout.BELOW, R.id.ivLine);
                name.setText(presence_geterseter.get(position).getArr_senderName());
                name.setTextSize((float) (MainActivity.screenInches*2.0));
                // The name's top margin is computed from the width here, not the height:
                // (int)(1080*2.3)/100 = 24 pixels.
                Profileparam1.setMargins((MainActivity.width*2/100),(int) (MainActivity.width*2.3)/100, 0, 0);
                name.setLayoutParams(Profileparam1);


                // The message text is 45% of the width, to the left of the avatar and vertically
                // centered, and shows the whole message including the link.
                RelativeLayout.LayoutParams tvParam= new RelativeLayout.LayoutParams(MainActivity.width*45/100, LinearLayout.LayoutParams .WRAP_CONTENT);
                tvParam.addRule(RelativeLayout.LEFT_OF, R.id.ivProfileImage);
                tvParam.addRule(RelativeLayout.CENTER_VERTICAL);
                tvParam.setMargins(MainActivity.width*10/100,MainActivity.height*4/100, MainActivity.width*10/100,0);
                TextView tv=(TextView)view.findViewById(R.id.tvLink);
                tv.setText(presence_geterseter.get(position).getArr_Message());
                tv.setTextSize((float) (MainActivity.screenInches*2.0));
                tv.setLayoutParams(tvParam);

                // The play icon hands the full extracted link, not the video id, to VideoActivity
                // under the extra "url".
                ivYoutubeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, VideoActivity.class);
                            intent.putExtra("url", imageVideorl);
                        context.startActivity(intent);
                    }
                });

                // The thumbnail block is placed below Rl1, and the divider below it.
                RelativeLayout rlImage= (RelativeLayout)view.findViewById(R.id.rlImage);
                RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.BELOW, R.id.Rl1);
                rlImage.setLayoutParams(param);


                RelativeLayout.LayoutParams ivLineparam=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ivLineparam.addRule(RelativeLayout.BELOW, R.id.rlImage);
                ImageView ivLine = (ImageView) view.findViewById(R.id.ivLine);
                ivLineparam.setMargins(0,MainActivity.width*2/100,0,0);
                ivLine.setLayoutParams(ivLineparam);

                RelativeLayout.LayoutParams tvTimeparam= new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvTimeparam.addRule(RelativeLayout.BELOW, R.id.ivLine);
                tvTimeparam.setMargins(MainActivity.width*50/100,MainActivity.height*1/100, 0, MainActivity.height*1/100);
                TextView tvTime= (TextView) view.findViewById(R.id.tvTime);
                tvTime.setText(convertTime(presence_geterseter.get(position).getArr_createdTime()));
                tvTime.setTextSize((float) (MainActivity.screenInches*2.0));
                tvTime.setLayoutParams(tvTimeparam);

                String[] URL ;
                if(imageVideorl.contains("u003d")||imageVideorl.contains("=")){
                    URL = imageVideorl.split("u003d|=");
                }else{
                     URL = imageVideorl.split("/");
                }
                Log.i("video Id", URL[URL.length-1]);
                // The thumbnail comes from YouTube's public image host, using the mqdefault size
                // for that id.
                Picasso.with(context).load("http://img.youtube.com/vi/" + URL[URL.length-1] + "/mqdefault.jpg").into(ivImage);

                if(presence_geterseter.get(position).getArr_guildId().equals(userId)){
                    ll.setGravity(Gravity.RIGHT);
                    // Own video rows right-align the message text in black; others' rows
                    // left-align it in white to contrast with the blue bubble.
                    tv.setGravity(Gravity.RIGHT);
                    linear_fragment.setBackgroundResource(R.drawable.white_chat_500x100);
                    ivLine.setBackgroundResource(R.drawable.white_chat_line);
                    tv.setTextColor(Color.BLACK);
                    name.setText("Me");
                }else{
                    ll.setGravity(Gravity.LEFT);
                    linear_fragment.setBackgroundResource(R.drawable.blue_chat_500x100);
                    ivLine.setBackgroundResource(R.drawable.blue_chat_line);
                    tv.setGravity(Gravity.LEFT);
                    tv.setTextColor(Color.WHITE);
                    ivParam.setMargins(MainActivity.width*4/100,MainActivity.height*1/100,0,0);
                    ivLineparam.setMargins((int) (MainActivity.width * 2.5)/100, MainActivity.width*2/100, 0, 0);
                    tvTimeparam.setMargins(MainActivity.width*53/100,MainActivity.height*1/100, 0, MainActivity.height*1/100);
                    Profileparam1.setMargins(MainActivity.width * 4 / 100, (int) (MainActivity.width * 2.5) / 100, 0, 0);
                    tvParam.setMargins(MainActivity.width * 15 / 100, MainActivity.height * 4 / 100, MainActivity.width * 10 / 100, 0);
                }
                ll.addView(view);

                // In this branch the links are only printed; no tap handler is set on the message
                // text.
                List<String> extractedUrls= extractUrls(presence_geterseter.get(position).getArr_Message());
                for (String Realurl : extractedUrls) {
                    System.out.println(Realurl);
                }
                List<String> WwwextractedUrls= extractUrlsWWW(presence_geterseter.get(position).getArr_Message());
                for (final String Realurl : WwwextractedUrls) {
                    System.out.println(Realurl);
                }

            }else {

                // Text bubble, used for every message whose last link is not a picture, gif or
                // YouTube link, including messages with no link at all.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.textinflate,null);
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(MainActivity.width * 90 / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout llText = (RelativeLayout) view.findViewById(R.id.llText);
                // This bubble alone gets side margins of 2% of the width and top and bottom
                // margins of 5% of the height.
                rlParams.setMargins(MainActivity.width * 2 / 100, (MainActivity.height * 5 / 100),(MainActivity.width * 2 / 100), (MainActivity.height * 5 / 100));
                llText.setLayoutParams(rlParams);



                RelativeLayout.LayoutParams ivParam=new RelativeLayout.LayoutParams(MainActivity.width*8/100,MainActivity.width*8/100);
                ivParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Avatar margins here all scale with the width: 2% left, 3% top, 1% right and
                // bottom.
                ivParam.setMargins(MainActivity.width*2/100,MainActivity.width*3/100,MainActivity.width*1/100,MainActivity.width*1/100);

                ImageView imageurl = (ImageView) view.findViewById(R.id.ivImage);
                Picasso.with(context).load(presence_geterseter.get(position).getArr_image()).into(imageurl);
                imageurl.setLayoutParams(ivParam);

                RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                param.setMargins(MainActivity.width*6/100,0,MainActivity.width*4/100,0);
                TextView name= (TextView) view.findViewById(R.id.tvName);


                // The name sits below the divider with a bottom margin of 2% of the height, which
                // ends the bubble.
                RelativeLayout.LayoutParams ProfileNameparam=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ProfileNameparam.addRule(RelativeLayout.BELOW, R.id.ivLine);
                name.setText(presence_geterseter.get(position).getArr_senderName());
                name.setTextSize((float) (MainActivity.screenInches*2.0));
                ProfileNameparam.setMargins(MainActivity.width*3/100,0,0,MainActivity.height*2/100);
                name.setLayoutParams(ProfileNameparam);

                // The message fills the space right of the avatar.
                RelativeLayout.LayoutParams tvParam= new RelativeLayout.LayoutParams(LinearLayout.LayoutParams .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvParam.addRule(RelativeLayout.RIGHT_OF, R.id.ivImage);
                tvParam.setMargins(MainActivity.width*2/100,MainActivity.height*2/100, MainActivity.width*2/100,0);
                TextView tv=(TextView)view.findViewById(R.id.tvMsg);
                // Both markers select this branch, but only u0027 is replaced by an apostrophe, so
                // "Donu0027t" shows as "Don't". Text with u0026quot; keeps that sequence. The
                // message body uses a size factor of 3.0, larger than the 2.0 used for names and
                // times.
                if(presence_geterseter.get(position).getArr_Message().contains("u0027")||presence_geterseter.get(position).getArr_Message().contains("u0026quot;")){
                    String msg =presence_geterseter.get(position).getArr_Message().replace("u0027","'");
                    unicode(presence_geterseter.get(position).getArr_Message());
                    tv.setText(msg);
                    tv.setTextSize((float) (MainActivity.screenInches*3.0));
                    tv.setLayoutParams(tvParam);
                }else{
                    tv.setText(presence_geterseter.get(position).getArr_Message());
                    tv.setTextSize((float) (MainActivity.screenInches*3.0));
                    tv.setLayoutParams(tvParam);
                }

               
                RelativeLayout.LayoutParams ivparamLine=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A view keeps one BELOW rule, so the line goes under the message, and the message
                // reaches at least as low as the avatar: its 3% top margin and 8% height, less the
                // message's own 2% top margin.
                ivparamLine.addRule(RelativeLayout.BELOW, R.id.tvMsg);
                // On a 1080 by 1920 screen the minimum is 1080*11/100 - 1920*2/100 = 118 - 38 = 80
                // pixels.
                tv.setMinHeight(MainActivity.width*11/100 - MainActivity.height*2/100);
                ImageView ivLine = (ImageView) view.findViewById(R.id.ivLine);
                ivLine.setLayoutParams(ivparamLine);
                
                RelativeLayout.LayoutParams tvTimeparam= new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvTimeparam.addRule(RelativeLayout.BELOW, R.id.ivLine);
                tvTimeparam.setMargins(MainActivity.width*50/100,MainActivity.height*1/100, 0, MainActivity.height*1/100);
                TextView tvTime= (TextView) view.findViewById(R.id.tvTime);
                tvTime.setText(convertTime(presence_geterseter.get(position).getArr_createdTime()));
                tvTime.setTextSize((float) (MainActivity.screenInches*2.0));
                tvTime.setLayoutParams(tvTimeparam);

                // For own messages the bubble is pushed right while the text inside stays
                // left-aligned, in black on the white bubble.
                if(presence_geterseter.get(position).getArr_guildId().equals(userId)){
                    ll.setGravity(Gravity.RIGHT);
                    tv.setGravity(Gravity.LEFT);
                    llText.setBackgroundResource(R.drawable.white_chat_500x100);
                    ivLine.setBackgroundResource(R.drawable.white_chat_line);
                    tv.setTextColor(Color.BLACK);
                    name.setText("Me");
                }else{
                    ll.setGravity(Gravity.LEFT);
                    llText.setBackgroundResource(R.drawable.blue_chat_500x100);
                    ivLine.setBackgroundResource(R.drawable.blue_chat_line);
                    tv.setGravity(Gravity.LEFT);
                    tv.setTextColor(Color.WHITE);
                    ivParam.setMargins(MainActivity.width*4/100,MainActivity.width*3/100,MainActivity.width*1/100,MainActivity.width*1/100);
                    // Others' rows indent the divider by (int)(width*2.5)/100 and give the time a
                    // 53% left margin instead of 50%.
                    ivparamLine.setMargins((int) (MainActivity.width * 2.5)/100, 0, 0, 0);
                    tvTimeparam.setMargins(MainActivity.width*53/100,MainActivity.height*1/100, 0, MainActivity.height*1/100);
                    ProfileNameparam.setMargins(MainActivity.width*5/100,0,0,MainActivity.height*2/100);
                }
                ll.addView(view);

                // Each found link replaces the text's click listener, so the last scheme link
                // wins. Any www link found by the next loop then replaces it again.
                List<String> extractedUrls= extractUrls(presence_geterseter.get(position).getArr_Message());
                for (final String Realurl : extractedUrls) {
                    System.out.println(Realurl);
                    // Scheme matches stop at the first space already, so taking the first word
                    // leaves them unchanged.
                    final String strUrl = Realurl.split(" ")[0];
                   
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intentCamp = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                            // NEW_TASK lets the browser or other handler open in its own task.
                            intentCamp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intentCamp);
                        }
                    });
                }

                List<String> WwwextractedUrls= extractUrlsWWW(presence_geterseter.get(position).getArr_Message());
                for (final String Realurl : WwwextractedUrls) {
                    System.out.println(Realurl);
                    final String strUrl = Realurl.split(" ")[0];
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intentCamp = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + strUrl));
                            intentCamp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intentCamp);

                        }
                    });
                }
            }

        }catch(Exception e) {
            System.out.println(e);
        }

        return view_main;
    }

    /**
     * Encodes the text as UTF-8 and decodes it back, then prints and returns it. UTF-8 is
     * supported on every Java platform, so the catch is there only because the checked exception
     * must be handled.
     */
    private String unicode(String string)  {

        byte[] converttoBytes = null;
        try {
            converttoBytes = string.getBytes("UTF-8");
            string = new String(converttoBytes, "UTF-8");
            System.out.println(string);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string;
    }

        /**
         * Parses the server timestamp as an instant and formats it in a fixed GMT+05:30 offset,
         * whatever the device's zone. For example, 10:00:00 +0000 becomes 15:30:00 PM, since HH
         * gives 24-hour hours and a adds the marker. Any parse failure, including null input,
         * returns the input unchanged.
         */
        private  String convertTime(String time){

        SimpleDateFormat sdf = null;
        Date  dateResult = null;
        try{
            // Input must be a day name, a comma with no following space, the day, a month name,
            // the year, a 24-hour time and a numeric zone such as +0000. Day and month names are
            // read in English, as the server sends them.
            DateFormat df = new SimpleDateFormat("E,dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            dateResult = df.parse(time);
            System.out.println("date:"+dateResult);
             // No locale is given, so output day names, month names and the AM/PM marker follow
             // the device's default language.
             sdf = new SimpleDateFormat("E,dd MMM yyyy HH:mm:ss a");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
            System.out.println(sdf.format(dateResult));

        }
        catch(Exception e){
            e.printStackTrace();
            // A time that does not parse is shown as it came.
            return time;
        }

        // sdf is non-null here because reaching this line means the try finished without throwing.
        return sdf.format(dateResult);
    }

    public static List<String> extractUrls(String text)
    {
        List<String> containedUrls = new ArrayList<String>();
        String urlRegex = "((https?|ftp|gopher|telnet|file|www):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(text);

        while (urlMatcher.find())
        {
            containedUrls.add(text.substring(urlMatcher.start(0),
                    urlMatcher.end(0)));
        }

        return containedUrls;
    }

    public static List<String> extractUrlsWWW(String text)
    {
        List<String> containedUrls = new ArrayList<String>();
        // A www that follows a slash belongs to a link with a scheme, which extractUrls finds whole.
        String urlRegex = "((?<!/)(www).+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(text);

        while (urlMatcher.find())
        {
            containedUrls.add(text.substring(urlMatcher.start(0),
                    urlMatcher.end(0)));
        }

        return containedUrls;
    }

}
