/*
 * Builds the personal tab. It fills in the head photo, user name, ID and app version, hides rows
 * whose AppConfig flags are off, and makes each row open its own activity. Two rows open with
 * request code 0, and onActivityResult re-runs initData for every result, so the profile shown is
 * reloaded whenever a started screen returns. The version row starts an app update download
 * instead of opening a screen.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.AppUpdateHelper;
import com.renlalio.cloudlibrary.businessutil.HeadTask;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;

import java.io.File;

public class MeFragment extends CallbackFragment {

    private RelativeLayout personalInfoLayout;
    private RelativeLayout mySjdLayout;
    private RelativeLayout orderManageLayout;
    private RelativeLayout dataCenterLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout usageHelpLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout versionLayout;

    private TextView userNameText;
    private TextView designIdText;
    private TextView currentVersionText;
    private ImageView userPhotoView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        personalInfoLayout = view.findViewById(R.id.rl_personal_info);
        mySjdLayout = view.findViewById(R.id.rl_my_sjd);
        orderManageLayout = view.findViewById(R.id.rl_order_manage);
        dataCenterLayout = view.findViewById(R.id.rl_data_center);
        feedbackLayout = view.findViewById(R.id.rl_user_feedback);
        usageHelpLayout = view.findViewById(R.id.rl_usage_help);
        shareLayout = view.findViewById(R.id.rl_share_to_friend);
        settingLayout = view.findViewById(R.id.rl_soft_setting);
        versionLayout = view.findViewById(R.id.rl_version);

        userNameText = view.findViewById(R.id.tv_user_name);
        designIdText = view.findViewById(R.id.tv_shejidao_ID);
        currentVersionText = view.findViewById(R.id.tv_current_version);
        userPhotoView = view.findViewById(R.id.imgv_user_photo);

        return view;
    }

    @Override
    protected void initData() {
        // A stored head photo that exists and has more than 0 bytes is shown directly. Otherwise
        // HeadTask loads one asynchronously and the default header is used if it returns null.
        File file = new File(StoragePaths.getHeadPhotoPath());
        if (file.exists() && file.length() > 0) {
            Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
            userPhotoView.setImageDrawable(drawable);
        } else {
            HeadTask.load(new HeadTask.HeadCallback() {
                @Override
                public void onHeadLoaded(Bitmap bmp) {
                    if (bmp != null) {
                        userPhotoView.setImageBitmap(bmp);
                    } else {
                        userPhotoView.setImageResource(R.drawable.default_header);
                    }
                }
            });
        }

        // The name view reads key "usernm" and the ID view reads key "userName"; both show an
        // empty string when the key is missing.
        userNameText.setText(PreferenceStore.getInstance().getStringOrDefault("usernm", ""));
        designIdText.setText(PreferenceStore.getInstance().getStringOrDefault("userName", ""));
        currentVersionText.setText(AppUtils.getVersionName(getActivity()));

        // These checks only hide rows. initData runs again on every activity result, but a row
        // hidden once stays hidden for the life of this view.
        if (!AppConfig.isMyDesignIslandEnabled(getActivity())) {
            mySjdLayout.setVisibility(View.GONE);
        }

        if (!AppConfig.isOrderManagerEnabled(getActivity())) {
            orderManageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        personalInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 has no special meaning here, because onActivityResult reloads the
                // profile for any code.
                startActivityForResultByClassName("com.renlalio.cloudlibrary.activity.AboutmeActivity", 0);
            }
        });

        mySjdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityByClassName("com.renlalio.cloudlibrary.activity.DesignIslandActivity");
            }
        });

        orderManageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityByClassName("com.renlalio.cloudlibrary.activity.OrderManageActivity");
            }
        });

        dataCenterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened for a result like the personal info row, so returning from it also
                // reloads the profile data.
                startActivityForResultByClassName("com.renlalio.cloudlibrary.activity.DataCenterActivity", 0);
            }
        });

        usageHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityByClassName("com.renlalio.cloudlibrary.activity.UsageHelpActivity");
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityByClassName("com.renlalio.cloudlibrary.activity.ShareToFriendActivity");
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityByClassName("com.renlalio.cloudlibrary.activity.FeedbackActivity");
            }
        });

        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityByClassName("com.renlalio.cloudlibrary.activity.SettingActivity");
            }
        });

        versionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the activity and the personal info row's view to
                // AppUpdateHelper.startDownload.
                AppUpdateHelper.startDownload(getActivity(), personalInfoLayout);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the photo, texts and row visibility whatever the request or result code,
        // including a cancelled result.
        initData();
    }
}
