/*
 * Shows one image full screen, loaded with Universal Image Loader from a path kept in the fragment
 * arguments. newInstance stores the path, and onCreate reads it back and builds display options.
 * onActivityCreated starts loading into the image view. The loading listener toggles the
 * fl_progress overlay and the placeholder, and ignores callbacks whose view is tagged with a
 * different path.
 */
package com.renlalio.cloudlibrary.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renlalio.cloudlibrary.R;

public class ImageDetailFragment extends BaseFragment {

    private String imagePath;
    private FrameLayout rootLayout;
    private DisplayImageOptions displayOptions;

    private static final String ARG_IMAGE_PATH = "imagePath";

    /**
     * The path goes into the arguments bundle, which the fragment manager restores when it
     * re-creates the fragment; onCreate reads it from there.
     */
    public static ImageDetailFragment newInstance(String imagePath) {
        final ImageDetailFragment fragment = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the path is the empty string rather than null.
        imagePath = getArguments() != null ? getArguments().getString(ARG_IMAGE_PATH) : "";

        // Images are cached in memory and on disk so reopening the same path avoids reloading.
        // RGB_565 takes 2 bytes per pixel instead of 4, at the cost of alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootLayout = (FrameLayout)inflater.inflate(R.layout.fragment_image_detail, null);

        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageView imageView = rootLayout.findViewById(R.id.image_browser);
        // Tagging the view with its path lets each callback below check that the view still
        // belongs to this load.
        imageView.setTag(imagePath);
        ImageLoader.getInstance().displayImage(imagePath,
                imageView, displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imagesUri, View view) {
                        if (view == null) {
                            return;
                        }
                        // Skips the callback if the view carries no tag or a tag other than the
                        // loaded URI, so a stale load cannot change the view.
                        if (view.getTag() == null || !view.getTag().toString().equals(imagesUri)) {
                            return;
                        }
                        // The progress overlay is shown and the placeholder background is set
                        // while loading.
                        rootLayout.findViewById(R.id.fl_progress).setVisibility(View.VISIBLE);
                        view.setBackgroundResource(R.drawable.picture_empty);
                    }

                    @Override
                    public void onLoadingFailed(String imagesUri, View view, FailReason failReason) {
                        if (view == null) {
                            return;
                        }
                        if (view.getTag() == null || !view.getTag().toString().equals(imagesUri)) {
                            return;
                        }
                        // A failed load hides the overlay and leaves the placeholder background as
                        // the visible result.
                        rootLayout.findViewById(R.id.fl_progress).setVisibility(View.GONE);
                        view.setBackgroundResource(R.drawable.picture_empty);
                    }

                    @Override
                    public void onLoadingComplete(String imagesUri, View view,
                                                  Bitmap loadedImage) {
                        if (view == null) {
                            return;
                        }
                        if (view.getTag() == null || !view.getTag().toString().equals(imagesUri)) {
                            return;
                        }

                        // A null bitmap falls back to the placeholder image so the view is never
                        // left blank.
                        if (loadedImage != null) {
                            ((ImageView) view).setImageBitmap(loadedImage);
                        } else {
                            ((ImageView) view).setImageResource(R.drawable.picture_empty);
                        }

                        rootLayout.findViewById(R.id.fl_progress).setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imagesUri, View view) {
                        // Unlike the other callbacks, cancellation hides the overlay without
                        // checking the view or its tag.
                        rootLayout.findViewById(R.id.fl_progress).setVisibility(View.GONE);
                    }

                });
    }
}
