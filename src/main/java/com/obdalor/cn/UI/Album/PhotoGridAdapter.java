/*
 * Turns a list of photos into a sectioned album grid, inserting a month header before each run of
 * photos from a new year and month. items holds both kinds, Calendar headers and PhotoInfo photos,
 * and getItemViewType maps them to 1000 and 1001, which onCreateViewHolder and
 * GridSpacingItemDecoration rely on. Tapping a photo opens the owning activity's preview, or in
 * selection mode toggles its id in selectedIds and then calls the activity's syncUserInfo.
 * Thumbnails come from a local cache, or are downloaded on a worker thread, cached and then loaded
 * on the main thread.
 */
package com.obdalor.cn.UI.Album;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The owner is notified of selection changes and supplies the watch id, the preview and the
     * status bar style.
     */
    private AlbumDetailActivity activity;

    private ArrayList<Object> items = new ArrayList<>();

    private Set<Long> selectedIds = new HashSet<>();

    private Set<Long> pendingIds = new HashSet<>();

    public PhotoGridAdapter(AlbumDetailActivity activity) {
        this.activity = activity;
    }

    public void setPhotos(ArrayList<PhotoInfo> photos) {
        this.items.clear();
        Calendar referCalendar = Calendar.getInstance();
        // The reference starts at January 1900, so the first photo gets a header unless it is
        // itself from that month. Example: photos from March, March, February give [March, p1, p2,
        // February, p3].
        referCalendar.set(1900, Calendar.JANUARY, 1);

        for (PhotoInfo photo : photos) {
            Calendar photoCalendar = Calendar.getInstance();
            photoCalendar.setTime(photo.getCreateTime());

            // Headers are keyed on year and month only; the day is ignored, and a month that
            // reappears after a different one gets a second header.
            if (photoCalendar.get(Calendar.YEAR) != referCalendar.get(Calendar.YEAR)
                    || photoCalendar.get(Calendar.MONTH) != referCalendar.get(Calendar.MONTH)) {
                this.items.add(photoCalendar);
                referCalendar = photoCalendar;
            }
            this.items.add(photo);
        }
    }

    /**
     * When true, photo taps toggle selection and check icons are shown instead of the preview
     * opening.
     */
    private boolean selectionMode = false;

    public void setSelectionMode(boolean on) {
        selectionMode = on;
        // Entering or leaving the mode drops any prior selection.
        selectedIds.clear();
        activity.syncUserInfo();
    }

    /**
     * 全选
     */
    public void selectAll() {
        // The set is rebuilt from scratch so ids of photos no longer in items don't linger; header
        // entries are skipped.
        selectedIds.clear();
        for (Object item : items) {
            if (item instanceof PhotoInfo) {
                PhotoInfo photo = (PhotoInfo) item;
                selectedIds.add(photo.getId());
            }
        }
        activity.syncUserInfo();
    }

    public Set<Long> getSelectedIds() {
        // Returns the live set, so a caller that changes it changes the adapter's selection too.
        return selectedIds;
    }

    /**
     * 从pendingIds中移除当前选中的id，再加入给定的id
     */
    public void setPendingIds(Set<Long> pendingIds) {
        for (Long id : selectedIds) {
            if (this.pendingIds.contains(id)) {
                this.pendingIds.remove(id);
            }
        }
        this.pendingIds.addAll(pendingIds);
    }

    private class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView dateLabel;

        private DateHeaderViewHolder(View itemView) {
            super(itemView);

            dateLabel = (TextView) itemView.findViewById(R.id.tv_date);

            // 全部占满
            StaggeredGridLayoutManager.LayoutParams lp
                    = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
            // The cast of these params holds only under a StaggeredGridLayoutManager, since params
            // made by inflating against the RecyclerView come from its layout manager; any other
            // manager makes the cast throw ClassCastException.
            lp.setFullSpan(true);
            itemView.setLayoutParams(lp);
        }
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView photoImage;
        private ImageView checkIcon;
        /**
         * Holds the photo last bound to this holder; a finished download checks it so it doesn't
         * draw into a holder recycled for another photo.
         */
        private PhotoInfo boundPhoto;

        private PhotoViewHolder(View itemView) {
            super(itemView);

            photoImage = (RoundImageView) itemView.findViewById(R.id.photo_image);
            checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);

            photoImage.setBorderRadius(5);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1001 is the photo type from getItemViewType; every other value, in practice the 1000
        // headers, gets a header view.
        if (viewType == 1001) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_album_photo, parent, false);
            return new PhotoViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_album_date_header, parent, false);
            return new DateHeaderViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        if (holder instanceof DateHeaderViewHolder) {
            DateHeaderViewHolder headerHolder = (DateHeaderViewHolder) holder;
            Calendar headerCalendar = (Calendar) items.get(position);
            // Calendar.MONTH is zero-based, hence the +1; the album_date string receives year,
            // then month.
            String date = String.format(context.getString(R.string.album_date),
                    headerCalendar.get(Calendar.YEAR),
                    headerCalendar.get(Calendar.MONTH) + 1);
            headerHolder.dateLabel.setText(date);

        } else if (holder instanceof PhotoViewHolder) {
            final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            final PhotoInfo photo = (PhotoInfo) items.get(position);
            photoHolder.boundPhoto = photo;
            if (selectionMode) {
                photoHolder.checkIcon.setVisibility(View.VISIBLE);
                // The listener is replaced on each bind, so it refers to the photo currently
                // shown.
                photoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedIds.contains(photo.getId())) {
                            selectedIds.remove(photo.getId());
                        } else {
                            selectedIds.add(photo.getId());
                        }
                        // The check icon is chosen only at bind time below, so this tap does not
                        // redraw it here.
                        activity.syncUserInfo();
                    }
                });
                if (selectedIds.contains(photo.getId())) {
                    photoHolder.checkIcon.setImageResource(R.drawable.icon_check);
                } else {
                    photoHolder.checkIcon.setImageResource(R.drawable.icon_uncheck);
                }
            } else {
                photoHolder.checkIcon.setVisibility(View.GONE);
                photoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.openPreview(photo.getId());
                    }
                });
            }

            // Cancels any Glide request still pending on this recycled view before a new image is
            // chosen.
            Glide.with(context).clear(photoHolder.photoImage);
            final String cachedPath = AppManager.getInstance().getAlbumModel().getCachedPhotoPath(activity.getWatchInfo().getId(), String.valueOf(photo.getId()));
            if (!TextUtils.isEmpty(cachedPath)) {
                GlideImageLoader.with(context).load(cachedPath).placeholder(R.drawable.placeholder).centerCrop().into(photoHolder.photoImage);
            } else {
                photoHolder.photoImage.setImageResource(R.drawable.placeholder);
                // Not cached: show the placeholder, download off the main thread, then come back
                // through post to touch the view.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final File file = AppManager.getInstance().getAlbumModel().downloadPhoto(context, photo.getDownloadFileUrl());
                        photoHolder.photoImage.post(new Runnable() {
                            @Override
                            public void run() {
                                String path;
                                // A failed download falls back to handing Glide the remote URL; a
                                // good one is cached first, so later binds take the cached branch.
                                if (file == null || !file.exists()) {
                                    path = photo.getDownloadFileUrl();
                                } else {
                                    AppManager.getInstance().getAlbumModel().cachePhoto(context, activity.getWatchInfo().getId(), String.valueOf(photo.getId()), file);
                                    path = file.getPath();
                                }
                                // The holder was rebound to another photo during the download; the
                                // file is still cached but not drawn.
                                if (photoHolder.boundPhoto != photo) {
                                    return;
                                }
                                GlideImageLoader.with(context).load(path).placeholder(R.drawable.placeholder).centerCrop().into(photoHolder.photoImage);
                            }
                        });
                    }
                }).start();
            }
        }

        // Runs on every bind, headers included, so the status bar style follows whether anything
        // is selected.
        if (selectedIds.size() > 0) {
            activity.setTransparentStatusBar(true);
        } else {
            activity.setTransparentStatusBar(false);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that isn't a PhotoInfo, in practice the Calendar headers from setPhotos, is
        // type 1000.
        Object object = items.get(position);
        if (object instanceof PhotoInfo) {
            return 1001;
        } else {
            return 1000;
        }
    }
}
