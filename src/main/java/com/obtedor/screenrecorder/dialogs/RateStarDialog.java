/*
 * Builds a rating dialog whose stars set mStar and whose Rate, Never and Exit buttons decide what
 * happens next. The constructor wires every star and button to onClick, then shows the dialog
 * unless a rating is already stored and always is false. Star taps only update mStar, the star
 * images and the Rate label, and Rate then chooses the store page or a feedback mail from mStar.
 * Rate with a star and Never both end by storing IS_RATED and dismissing, while Exit dismisses
 * without storing.
 */
package com.obtedor.screenrecorder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.utils.MyConstants;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;
import com.obtedor.screenrecorder.utils.ToastUtils;

/**
 * Five-star rating dialog, shown on construction. Four or five stars open the store page, fewer
 * open a feedback mail; Rate and Never store "is_rated", Exit only closes.
 */
public class RateStarDialog extends Dialog implements View.OnClickListener {
    private static final int[] STAR_IDS = {R.id.iv_star_1, R.id.iv_star_2, R.id.iv_star_3,
            R.id.iv_star_4, R.id.iv_star_5};
    private SharedPreferenceUtils sharedPreferenceUtils;
    private TextView tvRate;
    /**
     * -1 means no star has been tapped yet; otherwise it is 1 to 5, the position of the last star
     * tapped.
     */
    private int mStar = -1;

    public RateStarDialog(Context context) {
        this(context, false);
    }

    /**
     * A rate button passes always = true and gets the dialog even after a rating; otherwise it
     * shows only while "is_rated" is unset.
     */
    public RateStarDialog(Context context, boolean always) {
        super(context);
        sharedPreferenceUtils = new SharedPreferenceUtils(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate_star);
        for (int id : STAR_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.btExit).setOnClickListener(this);
        findViewById(R.id.btNever).setOnClickListener(this);
        tvRate = findViewById(R.id.btRate);
        tvRate.setOnClickListener(this);
        if (always || !sharedPreferenceUtils.getBoolean(MyConstants.DATA_KEY.IS_RATED)) {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        switch (v.getId()) {
            case R.id.btExit:
                dismiss();
                return;
            case R.id.btNever:
                break;
            case R.id.btRate:
                // Rate before any star stores nothing and keeps the dialog open, playing the zoom
                // animation on the stars to draw attention to them.
                if (mStar == -1) {
                    findViewById(R.id.iv_star_container).startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in_out_no_loop));
                    return;
                } else if (mStar >= 4) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            context.getString(R.string.store_link, context.getPackageName()))));
                    ToastUtils.showToast(context, context.getString(R.string.rta_dialog_thank_you));
                } else {
                    // One to three stars lead to a mailto to ATT_EMAIL with the app name as the
                    // subject, offered through a chooser.
                    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", MyConstants.ATT_EMAIL, null));
                    mail.putExtra(Intent.EXTRA_EMAIL, new String[]{MyConstants.ATT_EMAIL});
                    mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                    mail.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.rta_dialog_suggestions) + '\n');
                    context.startActivity(Intent.createChooser(mail, context.getString(R.string.rta_dialog_feedback_title)));
                }
                break;
            default:
                // A star: stars up to the tapped one turn yellow and the button names what Rate
                // will do.
                for (int i = 0; i < STAR_IDS.length; i++) {
                    if (STAR_IDS[i] == v.getId()) {
                        mStar = i + 1;
                    }
                }
                // Example: tapping iv_star_3 matches i = 2 and sets mStar to 3, so indices 0 to 2
                // turn yellow, 3 and 4 blur, and the button shows the feedback title.
                for (int i = 0; i < STAR_IDS.length; i++) {
                    ((ImageView) findViewById(STAR_IDS[i])).setImageResource(i < mStar ? R.drawable.ic_star_yellow : R.drawable.ic_star_blur);
                }
                tvRate.setText(mStar >= 4 ? R.string.rta_dialog_ok : R.string.rta_dialog_feedback_title);
                return;
        }
        // Reached only by Never and by Rate after a star has been chosen; Exit and star taps
        // return earlier, so they leave IS_RATED unset.
        sharedPreferenceUtils.putBoolean(MyConstants.DATA_KEY.IS_RATED, true);
        dismiss();
    }
}
