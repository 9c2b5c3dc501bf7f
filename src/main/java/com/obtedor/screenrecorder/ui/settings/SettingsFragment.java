/*
 * Shows the screen-recording settings and writes every change back through SharedPreferenceUtils.
 * Rows with a switch flip it on tap and store the new boolean. Rows with a text value open a
 * single-choice dialog built from a string array and store the chosen label itself. The language
 * row stores a key from MyConstants.languageMaps, applies that locale to the app resources and
 * restarts at SplashActivity. onClick and onCheckedChanged share the isClickLayout flag so each
 * toggle is stored once, and initView must run after inflation because every lookup goes through
 * rootView.
 */
package com.obtedor.screenrecorder.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.activities.SplashActivity;
import com.obtedor.screenrecorder.utils.MyConstants;
import com.obtedor.screenrecorder.utils.SharedPreferenceUtils;
import com.obtedor.screenrecorder.utils.base.BaseDialogRadiobox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment listens for both row taps and switch changes, so both callbacks dispatch on view
 * ids and coordinate through isClickLayout.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Inflated in onCreateView; initView finds every row and value view inside it, so it must be
     * assigned before initView runs.
     */
    private View rootView;
    /**
     * Host activity captured when the view is created; used to build dialogs and the preference
     * helper, and finished when the language changes.
     */
    private Activity context;

    /**
     * Created in initView before fillDataInFile reads from it; every handler here reads and writes
     * settings through this one instance.
     */
    SharedPreferenceUtils sharedPreferenceUtils;

    private RelativeLayout layoutVideoRes;
    private TextView tvVideoRes;
    private RelativeLayout layoutVideoQuality;
    private TextView tvVideoQuality;
    private RelativeLayout layoutFPS;
    private TextView tvFPS;
    private RelativeLayout layoutAudio;
    private Switch swAudio;
    private RelativeLayout layoutHideFloating;
    private Switch swHideFloating;
    private RelativeLayout layoutShakeStop;
    private Switch swShakeStop;
    private RelativeLayout layoutDontCloseApp;
    private Switch swDontCloseApp;
    private RelativeLayout layoutDisableFinnishPopup;
    private Switch swDisableFinnishPopup;
    private RelativeLayout layoutCountDown;
    private TextView tvCountDown;
    private RelativeLayout layoutLanguage;
    private TextView tvLanguage;

    // Set when a row is tapped, so the switch listener does not store the value again
    boolean isClickLayout = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before initView because initView builds the preference helper from it.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        initView();
        return rootView;
    }

    protected void initView() {
        layoutVideoRes = rootView.findViewById(R.id.setting_res_container);
        tvVideoRes = rootView.findViewById(R.id.setting_res_tv);
        layoutVideoQuality = rootView.findViewById(R.id.setting_quality_container);
        tvVideoQuality = rootView.findViewById(R.id.setting_quality_tv);
        layoutFPS = rootView.findViewById(R.id.setting_fps_container);
        tvFPS = rootView.findViewById(R.id.setting_fps_tv);
        layoutAudio = rootView.findViewById(R.id.setting_audio_container);
        swAudio = rootView.findViewById(R.id.setting_audio_sw);

        layoutVideoRes.setOnClickListener(this);
        layoutVideoQuality.setOnClickListener(this);
        layoutFPS.setOnClickListener(this);
        layoutAudio.setOnClickListener(this);
        // The switch has its own listener besides the row, so dragging the switch directly still
        // saves the value through onCheckedChanged.
        swAudio.setOnCheckedChangeListener(this);


        layoutHideFloating = rootView.findViewById(R.id.setting_hide_window_container);
        swHideFloating = rootView.findViewById(R.id.setting_hide_window_sw);
        layoutShakeStop = rootView.findViewById(R.id.setting_shake_stop_container);
        swShakeStop = rootView.findViewById(R.id.setting_shake_stop_sw);
        layoutDontCloseApp = rootView.findViewById(R.id.setting_close_app_when_exit_container);
        swDontCloseApp = rootView.findViewById(R.id.setting_close_app_when_exit_sw);
        layoutDisableFinnishPopup = rootView.findViewById(R.id.setting_disable_popup_screenshots_container);
        swDisableFinnishPopup = rootView.findViewById(R.id.setting_disable_popup_screenshots_sw);
        layoutCountDown = rootView.findViewById(R.id.setting_countdown_container);
        tvCountDown = rootView.findViewById(R.id.setting_countdown_tv);

        layoutLanguage = rootView.findViewById(R.id.setting_language_container);
        tvLanguage = rootView.findViewById(R.id.setting_language_tv);

        layoutHideFloating.setOnClickListener(this);
        layoutShakeStop.setOnClickListener(this);
        layoutDontCloseApp.setOnClickListener(this);
        layoutDisableFinnishPopup.setOnClickListener(this);
        layoutCountDown.setOnClickListener(this);
        layoutLanguage.setOnClickListener(this);

        swHideFloating.setOnCheckedChangeListener(this);
        swShakeStop.setOnCheckedChangeListener(this);
        swDontCloseApp.setOnCheckedChangeListener(this);
        swDisableFinnishPopup.setOnCheckedChangeListener(this);

        // Switch listeners are already attached at this point, so this must exist before
        // fillDataInFile calls setChecked: those calls fire onCheckedChanged, which writes through
        // this helper.
        sharedPreferenceUtils = new SharedPreferenceUtils(context);
        // Maps the empty key to the localized default label, so the language dialog offers an
        // entry meaning the phone's own locale; put replaces any earlier label for the same key,
        // so repeated visits keep a single entry.
        MyConstants.languageMaps.put("", getString(R.string.str_default));
        if (SplashActivity.language != "")
            tvLanguage.setText(MyConstants.languageMaps.get(SplashActivity.language));
        else {
            tvLanguage.setText(getResources().getString(R.string.str_default));
        }
        // Loads stored values into the views only after all listeners and the helper are in place.
        fillDataInFile();
        getAllStorageLocations();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.setting_language_container:
                // The saved key is located in the map's key order; for example, if it is the third
                // key, selected is 2 and that item starts checked, while a key not in the map
                // gives -1 and no item is checked.
                String language = sharedPreferenceUtils.getString("key_language");
                ArrayList<String> keys = new ArrayList<>(MyConstants.languageMaps.keySet());
                int selected = keys.indexOf(language);
                // Labels come from values() and keys from keySet() of the same map, which iterate
                // in matching order, so the dialog index i maps back to keys.get(i).
                new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert).setTitle(R.string.language).setSingleChoiceItems(MyConstants.languageMaps.values().toArray(new CharSequence[keys.size()]), selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Picking the already-checked entry only closes the dialog and skips the
                        // restart.
                        if (i == selected) return;
                        sharedPreferenceUtils.putString("key_language", keys.get(i));
                        // The key is stored first because loadLanguage with true finishes the
                        // activity right away.
                        loadLanguage(keys.get(i), true);

                    }
                }).create().show();

                break;
            case R.id.setting_audio_container:
                // setChecked below flips the state, so onCheckedChanged fires before it returns;
                // the flag makes that callback skip its write and reset the flag, and this branch
                // stores the value itself.
                isClickLayout = true;
                if (swAudio.isChecked()) {
                    swAudio.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_audio_record", false);
                } else {
                    swAudio.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_audio_record", true);
                }
                break;
            case R.id.setting_close_app_when_exit_container:
                isClickLayout = true;
                if (swDontCloseApp.isChecked()) {
                    swDontCloseApp.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_dont_close_app", false);
                } else {
                    swDontCloseApp.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_dont_close_app", true);
                }
                break;
            case R.id.setting_countdown_container:
                String[] listItem = getResources().getStringArray(R.array.dialog_cai_dat_dem_nguoc);
                // Unlike the other choice dialogs, a countdown text that matches no item
                // preselects index 1 instead of 0.
                int selected1 = 1;
                for (int i = 0; i < listItem.length; i++) {
                    // Matching is on the displayed text, so the stored value is the label string
                    // itself; a saved label missing from the current array leaves the default
                    // index checked.
                    if (listItem[i].equals(tvCountDown.getText().toString())) {
                        selected1 = i;
                        break;
                    }
                }
                new BaseDialogRadiobox(context, getString(R.string.countdown), listItem, selected1) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The chosen label is both stored and shown, keeping the text that later
                        // dialog opens compare against in step with storage.
                        String text = listItem[i];
                        sharedPreferenceUtils.putString("setting_countdown", text);
                        tvCountDown.setText(text);
                        dialogInterface.dismiss();
                    }
                }.show();
                break;
            case R.id.setting_disable_popup_screenshots_container:
                isClickLayout = true;
                if (swDisableFinnishPopup.isChecked()) {
                    swDisableFinnishPopup.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_tat_de_xuat", false);
                } else {
                    swDisableFinnishPopup.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_tat_de_xuat", true);
                }
                break;
            case R.id.setting_fps_container:
                String[] lstItemFPS = getResources().getStringArray(R.array.dialog_cai_dat_fps);
                // An unmatched FPS text falls back to preselecting the first item.
                int selected2 = 0;
                for (int i = 0; i < lstItemFPS.length; i++) {
                    if (lstItemFPS[i].equals(tvFPS.getText().toString())) {
                        selected2 = i;
                        break;
                    }
                }
                new BaseDialogRadiobox(context, getString(R.string.fps), lstItemFPS, selected2) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String text = lstItemFPS[i];
                        Log.d("##", "onClick:2 " + text);
                        // FPS is stored as the label string from the array, not as a number.
                        sharedPreferenceUtils.putString("setting_fps", text);
                        tvFPS.setText(text);
                        dialogInterface.dismiss();
                    }
                }.show();
                break;

            case R.id.setting_hide_window_container:
                isClickLayout = true;
                if (swHideFloating.isChecked()) {
                    swHideFloating.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_hide_window", false);
                } else {
                    swHideFloating.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_hide_window", true);
                }
                break;

            case R.id.setting_quality_container:
                String[] lstItemChatLuong = getResources().getStringArray(R.array.dialog_cai_dat_chat_luong_video);
                // As with FPS, the quality dialog starts on the first item when the shown text
                // matches none.
                int selected3 = 0;
                for (int i = 0; i < lstItemChatLuong.length; i++) {
                    if (lstItemChatLuong[i].equals(tvVideoQuality.getText().toString())) {
                        selected3 = i;
                        break;
                    }
                }
                new BaseDialogRadiobox(context, getString(R.string.video_quality), lstItemChatLuong, selected3) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String selected = lstItemChatLuong[i];
                        Log.d("##", "onClick:1 " + selected);
                        sharedPreferenceUtils.putString("setting_quality", selected);
                        tvVideoQuality.setText(selected);
                        dialogInterface.dismiss();
                    }
                }.show();
                break;

            case R.id.setting_res_container:
                String[] lstItem = getResources().getStringArray(R.array.dialog_cai_dat_do_phan_giai);
                // Resolution follows the same pattern: preselect by matching the shown text,
                // default index 0.
                int selected4 = 0;
                for (int i = 0; i < lstItem.length; i++) {
                    Log.d("##", "onClick: __" + lstItem[i] + "___");
                    if (lstItem[i].equals(tvVideoRes.getText().toString())) {
                        selected4 = i;
                        break;
                    }
                }
                new BaseDialogRadiobox(context, getString(R.string.video_res), lstItem, selected4) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String res = lstItem[i];
                        // Stored under "setting_video_res", the key fillDataInFile reads back into
                        // tvVideoRes.
                        sharedPreferenceUtils.putString("setting_video_res", res);
                        tvVideoRes.setText(res);
                        dialogInterface.dismiss();
                    }
                }.show();
                break;

            case R.id.setting_shake_stop_container:
                isClickLayout = true;
                if (swShakeStop.isChecked()) {
                    swShakeStop.setChecked(false);
                    sharedPreferenceUtils.putBoolean("setting_shake_close", false);
                } else {
                    swShakeStop.setChecked(true);
                    sharedPreferenceUtils.putBoolean("setting_shake_close", true);
                }
                break;

        }
    }

    /**
     * Applies a language key to this fragment's Resources configuration; with isReload true it
     * starts SplashActivity and finishes the host activity, so screens are rebuilt under the new
     * locale.
     */
    private void loadLanguage(String lang, boolean isReload) {
        // A region qualifier such as "pt-rBr" becomes the locale's country; the default entry ("")
        // takes the phone's own locale.
        Locale locale = lang.isEmpty() ? Resources.getSystem().getConfiguration().locale
                : lang.contains("-r") ? new Locale(lang.split("-r")[0], lang.split("-r")[1]) : new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Two keys override the locale built above: "zh" becomes Locale.SIMPLIFIED_CHINESE, and
        // "zh-rTW", which would otherwise become new Locale("zh", "TW"), becomes
        // Locale.TRADITIONAL_CHINESE.
        if (lang.equals("zh")) {
            conf.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (lang.equals("zh-rTW")) {
            conf.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            conf.locale = locale;
        }
        // The configuration object is changed in place and pushed back with the current display
        // metrics.
        res.updateConfiguration(conf, dm);
        if (isReload) {
            startActivity(new Intent(context, SplashActivity.class));
            context.finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        switch (compoundButton.getId()) {
            case R.id.setting_audio_sw:
                if (!isClickLayout) {
                    sharedPreferenceUtils.putBoolean("setting_audio_record", isChecked);
                }
                isClickLayout = false;
                break;
            case R.id.setting_close_app_when_exit_sw:
                if (!isClickLayout) {
                    sharedPreferenceUtils.putBoolean("setting_dont_close_app", isChecked);
                }
                isClickLayout = false;
                break;
            case R.id.setting_disable_popup_screenshots_sw:
                if (!isClickLayout) {
                    sharedPreferenceUtils.putBoolean("setting_tat_de_xuat", isChecked);
                }
                isClickLayout = false;
                break;
            case R.id.setting_hide_window_sw:
                if (!isClickLayout) {
                    sharedPreferenceUtils.putBoolean("setting_hide_window", isChecked);
                }
                isClickLayout = false;
                break;
            case R.id.setting_shake_stop_sw:
                if (!isClickLayout) {
                    sharedPreferenceUtils.putBoolean("setting_shake_close", isChecked);
                }
                isClickLayout = false;
                break;
        }
    }


    /**
     * Copies stored preferences into the views. Because switch listeners are attached, each
     * setChecked that changes a switch's state fires onCheckedChanged with the flag false, which
     * writes the loaded value back under the same key.
     */
    private void fillDataInFile() {
        String savedRES = sharedPreferenceUtils.getString("setting_video_res");
        String savedQuality = sharedPreferenceUtils.getString("setting_quality");
        String savedFps = sharedPreferenceUtils.getString("setting_fps");
        String savedLocation = sharedPreferenceUtils.getString("setting_save_location");
        boolean savedAudioRecord = sharedPreferenceUtils.getBoolean("setting_audio_record");
        boolean savedInvertColor = sharedPreferenceUtils.getBoolean("setting_invert_color");
        Log.d("##", "fillDataInFile: " + savedRES + "_" + savedQuality + "_" + savedFps + "_" + savedAudioRecord);
        // Text values are shown exactly as stored, and the choice dialogs later preselect by
        // comparing against this text.
        tvVideoRes.setText(savedRES);
        tvVideoQuality.setText(savedQuality);
        tvFPS.setText(savedFps);
        swAudio.setChecked(savedAudioRecord);

        boolean savedHideWindow = sharedPreferenceUtils.getBoolean("setting_hide_window");
        boolean savedShake = sharedPreferenceUtils.getBoolean("setting_shake_close");
        boolean savedDontClose = sharedPreferenceUtils.getBoolean("setting_dont_close_app");
        boolean savedTatDeXuat = sharedPreferenceUtils.getBoolean("setting_tat_de_xuat");
        String savedCountDown = sharedPreferenceUtils.getString("setting_countdown");
        swHideFloating.setChecked(savedHideWindow);
        swShakeStop.setChecked(savedShake);
        swDontCloseApp.setChecked(savedDontClose);
        swDisableFinnishPopup.setChecked(savedTatDeXuat);
        // An empty stored countdown is replaced by the 3-second label both on screen and in
        // storage, so the dialog's text match and later reads find a value.
        if (savedCountDown.equals("")) {
            tvCountDown.setText(getString(R.string.countdown_3s));
            sharedPreferenceUtils.putString("setting_countdown", getString(R.string.countdown_3s));
        } else
            tvCountDown.setText(savedCountDown);
    }


    /**
     * Map keys produced by getAllStorageLocations; the third is the name of the environment
     * variable read for extra storage paths.
     */
    final String SD_CARD = "sdCard";
    final String EXTERNAL_SD_CARD = "externalSdCard";
    final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";

    /**
     * Builds a map of storage name to directory: primary external storage under SD_CARD, then one
     * entry per colon-separated path in SECONDARY_STORAGE. The free space on the primary volume is
     * computed and logged before the map is returned.
     */
    public Map<String, File> getAllStorageLocations() {
        // Initial capacity 10 is only a sizing hint; more secondary paths still fit.
        Map<String, File> map = new HashMap<>(10);
        Log.d("##", "getAllStorageLocations: " + ContextCompat.getExternalFilesDirs(context, null).length);
        map.put(SD_CARD, Environment.getExternalStorageDirectory());
        String strSDCardPath = System.getenv(ENV_SECONDARY_STORAGE);
        // A missing or empty variable leaves the map with the single SD_CARD entry.
        if (!(TextUtils.isEmpty(strSDCardPath))) {
            String[] externalLocations = strSDCardPath.split(":");
            for (int i = 0; i < externalLocations.length; i++) {
                File file = new File(externalLocations[i]);
                // The first path gets the bare name and later ones a numbered suffix; for example,
                // "/a:/b" gives externalSdCard mapped to /a and externalSdCard_1 mapped to /b.
                String name = EXTERNAL_SD_CARD + ((i == 0) ? "" : String.format("_%d", i));
                map.put(name, file);
            }
        }
        // SD_CARD was put unconditionally above, so this lookup finds an entry.
        StatFs stat = new StatFs(map.get(SD_CARD).getPath());
        // Both factors are long, so the product is computed in long; for example, 4096-byte blocks
        // times 262144 available blocks gives 1073741824 bytes.
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        // The 1024.0 makes this a floating-point division, so fractions survive; 1073741824 bytes
        // yields 1.0.
        double gigAvailable = bytesAvailable / (1024 * 1024 * 1024.0);
        Log.d("##", "getstore: " + gigAvailable);

        return map;
    }
}
