/*
 * Shows video files in a RecyclerView and reports user actions on them through an
 * OnClickButtonItem listener. onBindViewHolder fills each row from its ItemVideo: the name after
 * the last '/', the size in MB cut to two decimals, the duration read with MediaMetadataRetriever,
 * the thumbnail bitmap and the selection marker. It also wires an overflow menu for delete, share
 * and edit (rename or trim) and click and long-click handlers. Those handlers share the adapter
 * fields isChoose and count to run a selection mode across rows. setOnClickButtonItem must be
 * called before the user taps a row or its menu, because every handler calls the listener with no
 * null check.
 */
package com.obtedor.screenrecorder.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.VideoTrimActivity;
import com.obtedor.screenrecorder.model.ItemVideo;
import com.obtedor.screenrecorder.model.event.EventReloadFile;
import com.obtedor.screenrecorder.utils.AppUtils;
import com.obtedor.screenrecorder.utils.DialogUtils;
import com.obtedor.screenrecorder.utils.base.BaseAction;

import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * RecyclerView adapter showing video files
 */

public class ItemVideoLibraryAdapter extends RecyclerView.Adapter<ItemVideoLibraryAdapter.ItemVideoHolder > {

    private Context context;
    /**
     * True while selection mode is on; it is set by a long press and cleared when count falls back
     * to zero.
     */
    public boolean isChoose = false;
    private ArrayList<ItemVideo> lstVideo;
    private int typeListVideoFile;
    private OnClickButtonItem onClickButtonItem;
    private LayoutInflater inflate;
    /**
     * Number of rows chosen through this adapter's click handlers; nothing else in this class
     * resets it.
     */
    int count = 0;

    /**
     * Keeps a reference to the caller's list, and the click handlers write selection state
     * straight into its ItemVideo objects.
     */
    public ItemVideoLibraryAdapter(Context context, ArrayList<ItemVideo> lstVideo, int typeListVideoFile) {
        this.context = context;
        this.inflate = LayoutInflater.from(context);
        this.lstVideo = lstVideo;
        this.typeListVideoFile = typeListVideoFile;
    }




    /**
     * Caches the row's views so they are looked up once per inflated row, not on every bind.
     */
    public class ItemVideoHolder extends RecyclerView.ViewHolder{
        TextView tvVideoName ;
        TextView tvVideoSize;
        TextView valueTimeVitaul;
        ImageView btnMore;
        ImageView imgIsChoose;
        ImageView imgThumnail ;
        public ItemVideoHolder(@NonNull View itemView){
            super( itemView );
            tvVideoName = itemView.findViewById(R.id.videoNameItemVideo);
            tvVideoSize = itemView.findViewById(R.id.videoSizeItemVideo);
            imgIsChoose = itemView.findViewById(R.id.imgChooseItemVideo);
            valueTimeVitaul = itemView.findViewById(R.id.tvSumTimeItemVideo);
            imgThumnail = itemView.findViewById(R.id.imgThumnail);
            btnMore = itemView.findViewById(R.id.btnMenuItemVideo);
        }
    }

    @NonNull
    @Override
    public ItemVideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the layout's parameters apply while leaving
        // attachment to the RecyclerView.
        View view = inflate.inflate( R.layout.item_video_select_library , parent , false  );
        ItemVideoHolder holder = new ItemVideoHolder( view );
        return holder;

    }

    @SneakyThrows
    @Override
    public void onBindViewHolder(@NonNull final ItemVideoHolder itemVideoHolder,  final int index) {

        try {

            /** set Name Video **/
            String pathVideo=lstVideo.get( index ).getPathVideo();
            // Splitting on '/' and taking the last piece gives the file name; a path with no '/'
            // gives the whole string.
            String[] valueArray = pathVideo.split( "/" );
            final String fileName=valueArray[valueArray.length-1];

            itemVideoHolder.tvVideoName.setText( fileName );

            /** Set size file video **/
            File fileVideo = new File(lstVideo.get( index).getPathVideo());//getting the path
            // Worked example: 3,500,000 bytes gives 3.3378 MB, temp2 is 3, temp1 is 333, and 333 -
            // 300 = 33, so result is "3.33". The digits are cut, not rounded. Locale.US keeps them
            // ASCII so parseFloat accepts them. After the parse a trailing zero drops, so "3.50"
            // is shown as "3.5".
            final float filesizeInMB = fileVideo.length()/1024f/1024f;//converting into mb
            int temp2=(int) filesizeInMB;
            int temp1=(int) (100*filesizeInMB);
            String result = temp2 + "." + String.format( Locale.US, "%02d", temp1-temp2*100 );
            float size_video=Float.parseFloat( result );
            itemVideoHolder.tvVideoSize.setText( context.getString(R.string.size_video, String.valueOf( size_video )) );

            /** Set time video**/
            String timevideo="";
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            // An unreadable file makes setDataSource throw IllegalArgumentException, or a
            // RuntimeException when the file cannot be opened. Duration then stays "" and the row
            // shows "00:00". The retriever is released either way.
            try {
                //path is a file location
                mediaMetadataRetriever.setDataSource(lstVideo.get( index ).getPathVideo());
                timevideo = mediaMetadataRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                mediaMetadataRetriever.release();
            }

            // extractMetadata returns null when the file has no duration entry, and that case also
            // shows "00:00".
            if(timevideo!=null) {

                if( !timevideo.equals( "" ) ) {
                    // Milliseconds are truncated to whole seconds before formatting; for example
                    // 125,400 ms becomes 125.
                    long file_duration = Long.parseLong( timevideo );
                    String time = AppUtils.changeCountTimeToString((int) (file_duration / 1000));
                    itemVideoHolder.valueTimeVitaul.setText( time);

                }else {
                    itemVideoHolder.valueTimeVitaul.setText( "00:00" );
                }
            }else {
                itemVideoHolder.valueTimeVitaul.setText( "00:00" );

        }

        // The bitmap is always set, null included, so a recycled holder never keeps the previous
        // row's thumbnail.
        if(lstVideo.get( index ).getBitmap()!=null){
            itemVideoHolder.imgThumnail.setImageBitmap( lstVideo.get( index ).getBitmap() );
        }else {
            itemVideoHolder.imgThumnail.setImageBitmap( null );
        }

        if(lstVideo.get( index).isChoose()){
            itemVideoHolder.imgIsChoose.setVisibility( View.VISIBLE );
        }else {
            itemVideoHolder.imgIsChoose.setVisibility( View.GONE );
        }

        // Per-row flags shared by this row's long-click and click listeners. onLongClick returns
        // false, so the click that follows the same press still runs; flag 0 makes that click skip
        // its work. Flag 1 makes a second long press, coming before any click, only clear the flag
        // instead of toggling the row again.
        final boolean[] isLongClick = {false,false};

        // The share call takes a list, so this row's single path is wrapped in a one-element list.
        final ArrayList<String> pathVideo_Share=new ArrayList<>();
        pathVideo_Share.add( lstVideo.get(index).getPathVideo() );

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.btnMenuItemVideo){

                     PopupMenu popup = new PopupMenu(context,  itemVideoHolder.btnMore);
                    MenuInflater inflaterMenu = popup.getMenuInflater();
                    inflaterMenu.inflate( R.menu.item_video_menu,popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_delete:
                                    // Replaces the process-wide StrictMode VM policy with one
                                    // built from an empty builder, so no VM-policy checks stay
                                    // active after this point.
                                    StrictMode.VmPolicy.Builder deleteBuilder = new StrictMode.VmPolicy.Builder();
                                    StrictMode.setVmPolicy(deleteBuilder.build());
                                    // The adapter neither deletes the file nor removes the item;
                                    // the listener gets the position, path and list type and must
                                    // do both and notify the adapter.
                                    onClickButtonItem.clickButton( OnClickButtonItem.TYPE_BUTTON_DELETE,index ,  lstVideo.get(index).getPathVideo() ,typeListVideoFile ) ;
                                    return true;
                                case R.id.menu_share:
                                    StrictMode.VmPolicy.Builder shareBuilder = new StrictMode.VmPolicy.Builder();
                                    StrictMode.setVmPolicy( shareBuilder.build());
                                    BaseAction.shareBA( context, 101 ,   pathVideo_Share , false  );
                                    return true;
                                case R.id.menu_edit:

                                    // Entry 0 of the edit_choose array starts a rename, and any
                                    // other entry opens VideoTrimActivity.
                                    String[] items=context.getResources().getStringArray(R.array.edit_choose);

                                    AlertDialog.Builder buildernew= new AlertDialog.Builder(context);

                                    buildernew.setItems(items, new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int item)
                                        {
                                            if(item==0) {

                                                DialogUtils.showAlertDialogEditText(context, context.getString( R.string.enter_video_name), context.getString( R.string.apply), context.getString( R.string.cancel), new DialogUtils.OnResultClickDialogText() {
                                                                @Override
                                                                public void onResultOk(DialogInterface dialog, String newName) {

                                                                         // An empty name only shows a toast; no dismiss is
                                                                         // called on this path.
                                                                         if (newName.length()==0)
                                                                         {
                                                                             Toast.makeText( context, context.getString( R.string.valid_name), Toast.LENGTH_LONG ).show();
                                                                         }
                                                                         else {

                                                                             // fileName still has its extension, so the rename is
                                                                             // skipped only when the typed name equals the full
                                                                             // current file name.
                                                                             if(!newName.equals( fileName )) {

                                                                                 try {
                                                                                     String pathActual = "";
                                                                                     // Rebuilds the parent directory by joining every
                                                                                     // segment but the last, each followed by '/'; for
                                                                                     // example "/storage/a/v.mp4" gives "/storage/a/".
                                                                                     for (int i = 0; i < valueArray.length - 1; i++) {
                                                                                         pathActual += valueArray[i];
                                                                                         pathActual += "/";
                                                                                     }

                                                                                     // Every dot is removed from the typed name and
                                                                                     // ".mp4" is appended, so "my.clip" becomes
                                                                                     // "myclip.mp4" in the same directory.
                                                                                     File fileTemp = new File(pathActual + newName.replace( ".", "" ) + ".mp4");

                                                                                     if (fileTemp.exists()) {

                                                                                         Toast.makeText( context, context.getString( R.string.name_exist ), Toast.LENGTH_LONG ).show();

                                                                                     }

                                                                                     else {

                                                                                         // File.renameTo reports failure by returning false
                                                                                         // rather than throwing, so the result has to be
                                                                                         // checked here.
                                                                                         if (!fileVideo.renameTo(fileTemp)) {
                                                                                             Toast.makeText( context, context.getString( R.string.rename_failed), Toast.LENGTH_LONG ).show();
                                                                                             dialog.dismiss();
                                                                                             return;
                                                                                         }
                                                                                         Toast.makeText( context, context.getString( R.string.rename_success), Toast.LENGTH_LONG ).show();
                                                                                         // This row's ItemVideo still holds the old path; the
                                                                                         // list is refreshed only by whichever EventBus
                                                                                         // subscriber reloads the video files.
                                                                                         EventBus.getDefault().post(new EventReloadFile(true, EventReloadFile.TYPE_VIDEO));
                                                                                         StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                                                                         StrictMode.setVmPolicy( builder.build());
                                                                                         dialog.dismiss();
                                                                                     }

                                                                                 } catch (Exception exception) {
                                                                                     exception.printStackTrace();
                                                                                     Toast.makeText( context, context.getString( R.string.rename_failed), Toast.LENGTH_LONG ).show();
                                                                                     dialog.dismiss();
                                                                                 }
                                                                             }
                                                                             else
                                                                             {
                                                                                 dialog.dismiss();
                                                                             }

                                                                         }

                                                                }

                                                                @Override
                                                                public void onResultCancel() {
                                                                }
                                                            },
                                                        false);
                                            }
                                            else
                                            {
                                                // VideoTrimActivity receives the path under "video"
                                                // and the duration in milliseconds under "info";
                                                // Uri.parse is given the plain file path, and a
                                                // duration that cannot be read becomes 0.
                                                Intent intent= new Intent(context, VideoTrimActivity.class);
                                                intent.putExtra("video", lstVideo.get( index).getPathVideo());
                                                intent.putExtra("info", getMediaDuration(Uri.parse(lstVideo.get(index).getPathVideo())));
                                                context.startActivity (intent);

                                            }
                                            // Closes the chooser dialog after either choice; the
                                            // rename dialog opened from it stays open.
                                            dialog.dismiss();

                                        }
                                    });


                                    // create an alert dialog
                                    AlertDialog alert = buildernew.create();
                                    alert.show();

                                    return true;
                                default:
                                    break;
                            }

                            // Menu ids outside the three handled cases are still reported as
                            // handled.
                            return true;
                        }
                    });

                    popup.show();

                }

            }
        };

        // Only btnMore gets this listener, so the id check inside it always passes for clicks
        // delivered here.
        itemVideoHolder.btnMore.setOnClickListener( clickListener );

        itemVideoHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d( "##" ,"onLongClick" );
                // A long press toggles this row's selection and turns on selection mode; count
                // goes up on select and down on deselect.
                if (!isLongClick[1]) {
                    Log.d( "##" ,"onLongClick 1" );
                    if( !lstVideo.get( index ).isChoose()){
                        Log.d( "##" ,"onLongClick: 222" );
                        lstVideo.get( index ).setChoose( true );
                        itemVideoHolder.imgIsChoose.setVisibility( View.VISIBLE );
                        isChoose = true;
                        count++;
                    }else {
                        Log.d( "##" ,"onLongClick: 333" );
                        lstVideo.get( index ).setChoose( false );
                        itemVideoHolder.imgIsChoose.setVisibility( View.GONE );
                        count--;
                    }
                    // Deselecting the last chosen row ends selection mode, so plain taps stop
                    // toggling rows.
                    if(count == 0){
                        isChoose=false;
                    }
                    isLongClick[0]=true;
                    isLongClick[1]=true;

                            // The listener is told about every long press that toggled a row,
                            // whether it selected or deselected.
                            onClickButtonItem.longClick(index , lstVideo.get( index ).getPathVideo(), typeListVideoFile);

                }
                else {
                    isLongClick[1]=false;
                }

                return false;
            }
        });

            itemVideoHolder.itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d( "##", "onLongClick: 000__"+index);
                    // Skips the click that Android delivers right after a long press on this row,
                    // so that press does not toggle the row twice.
                    if (!isLongClick[0]) {
                        Log.d( "##" ,"onLongClick: 111" );
                        // Outside selection mode a tap does not touch the selection; clickItem is
                        // still called in both cases.
                        if(isChoose) {
                            if( !lstVideo.get( index).isChoose()){
                                Log.d( "##" ,"onLongClick: 2222" );
                                lstVideo.get( index ).setChoose( true );
                                count++;
                                itemVideoHolder.imgIsChoose.setVisibility( View.VISIBLE );
                            }
                            else {
                                lstVideo.get( index).setChoose( false );
                                Log.d( "##" ,"onLongClick: 3333" );
                                itemVideoHolder.imgIsChoose.setVisibility( View.GONE );
                                count--;
                            }
                            if(count == 0){
                                isChoose=false;
                            }
                        }
                        onClickButtonItem.clickItem(index , lstVideo.get( index ).getPathVideo(), typeListVideoFile );
                    }

                    // Both flags are cleared after every click, so the next long press on this row
                    // is handled again.
                    isLongClick[0]=false;
                    isLongClick[1]=false;
                }
            });

        } catch (Throwable ex) {
            // Any error from binding is rethrown unchanged, so it propagates as if there were no
            // try block.
            throw ex;
        }
}

    /**
     * MediaPlayer.create returns null when the media cannot be opened. The resulting
     * NullPointerException is caught, so the method returns 0 instead of failing. The player is
     * released once its duration is read.
     */
    public int getMediaDuration(Uri uriOfFile) {
        MediaPlayer mp = MediaPlayer.create(context, uriOfFile);
        int durationInMillisec = 0;
        try {
            durationInMillisec = mp.getDuration();
            mp.release();
        } catch (NullPointerException e) {
        }
        return durationInMillisec;
    }

    /**
     * Must be set before any row is tapped; the menu, click and long-click handlers all call it
     * without checking for null.
     */
    public void setOnClickButtonItem(OnClickButtonItem onClickButtonItem) {
        this.onClickButtonItem = onClickButtonItem;
    }

    @Override
    public int getItemCount() {
        return lstVideo.size();
    }

    /**
     * Callbacks carry the row position, the video path and the list type passed to the
     * constructor. In this adapter clickButton is only called with TYPE_BUTTON_DELETE, and
     * clickView is never called.
     */
    public interface OnClickButtonItem{
        int TYPE_BUTTON_SHARE=180;
        int TYPE_BUTTON_EDIT=181;
        int TYPE_BUTTON_DELETE=182;

        void longClick( final int position, String path , int type);

        void clickItem(int position, String path, int type);

        void clickButton(int typeButton, int position , String path , int type);

        void clickView(int position, String path, int type);
    }
}
