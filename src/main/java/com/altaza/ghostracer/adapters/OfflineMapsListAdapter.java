/*
 * A RecyclerView adapter that lists offline map regions from a LongSparseArray of Offline objects,
 * with a header row at position 0 that holds an overall progress bar. Each item holder caches the
 * region id and download state it last showed. The title, style and colour are rebound only when
 * the id changes, and the delete, download and cancel icons are reset only when the state changes.
 * Taps on a row or its icons go to ItemListener as the region id plus one of the command
 * constants. setData swaps the whole array and rebinds every row, while setProgress refreshes only
 * the header.
 */
package com.altaza.ghostracer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.mapbox.MapStyle;
import com.altaza.ghostracer.shared.mapbox.Offline;

import timber.log.Timber;

public class OfflineMapsListAdapter extends RecyclerView.Adapter {

  /**
   * Values are Offline objects. Rows follow key index order through keyAt, and LongSparseArray
   * keeps its keys sorted, so regions appear in ascending id order.
   */
  private LongSparseArray data;
  /**
   * Never cleared here, so item rows always start at adapter position 1.
   */
  private boolean header = true;
  /**
   * Command codes passed to ItemListener.onItemCommand together with the region id.
   */
  public static final int DELETE   = 0;
  public static final int DOWNLOAD = 1;
  public static final int CANCEL   = 2;
  public static final int CLICKED  = 3;
  /**
   * Bytes per megabyte, used to turn the completed resource size into the size label.
   */
  private static final double MEGABYTE = 1024.0d * 1024.0d;
  /**
   * Header progress value shown until setProgress is called.
   */
  private int progress = 10;

  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ITEM = 1;
  public ItemListener itemListener;

  public interface ItemListener {
    void onItemCommand(long id, int command);
  }

  public OfflineMapsListAdapter(ItemListener itemListener, LongSparseArray data) {
    this.data = data;
    this.itemListener = itemListener;
  }


  public void setListener(ItemListener itemListener) {
    this.itemListener = itemListener;
  }

  public void setData(LongSparseArray data) {
    this.data = data;
    // The whole collection is replaced, so every row is invalidated rather than single items.
    this.notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (viewType == TYPE_HEADER) {
      return new Header(LayoutInflater.from(parent.getContext())
      .inflate(R.layout.item_offline_map_header, parent, false));
    } else {
      return new ViewHolderItem(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_offline_map, parent, false));
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    if (holder instanceof ViewHolderItem) {
      // With empty data getItemCount returns 1, so only the header exists and item holders are not
      // bound.
      if (this.data != null && this.data.size() > 0) {

        if (header) {
          // Removes the header offset, so adapter position 1 reads key index 0.
          position--;
        }

        ViewHolderItem viewHolderItem = (ViewHolderItem) holder;

        long key = data.keyAt(position);
        Offline offline = (Offline) data.get(key);

        Timber.d("update view, state %d", offline.getState());


        // A recycled holder showing a different region gets its static fields rebound. Resetting
        // state to 0 makes the visibility switch below run again for any region whose state is not
        // 0.
        if (viewHolderItem.id != ((Offline) data.get(key)).getId()) {
          viewHolderItem.id = ((Offline) data.get(key)).getId();
          viewHolderItem.titleView.setText(offline.getName());
          viewHolderItem.style = MapStyle.getStyleName(
              viewHolderItem.frameLayout.getContext(), offline.getStyle());
          viewHolderItem.imageView.setColorFilter(MapStyle.getStyleColor(offline.getStyle()));
          viewHolderItem.bind(itemListener);
          viewHolderItem.state = 0;
        }

        // Icon and progress-bar visibility is changed only on a state transition, not on every
        // progress tick.
        if (viewHolderItem.state != offline.getState()) {
          viewHolderItem.state = offline.getState();
          Timber.d("view state different %d", viewHolderItem.state);
          switch (viewHolderItem.state) {
            // download starting: indeterminate progress, cancel only
            case Offline.DOWNLOADING_UNKNOWN_COUNT: {
              viewHolderItem.imageViewDelete.setVisibility(View.INVISIBLE);
              viewHolderItem.imageViewCancel.setVisibility(View.VISIBLE);
              viewHolderItem.imageViewDownload.setVisibility(View.INVISIBLE);
              viewHolderItem.progressBar.setVisibility(View.VISIBLE);
              viewHolderItem.progressBar.setIndeterminate(true);
              break;
            }
            // downloading: determinate progress, cancel only
            case Offline.DOWNLOADING: {
              viewHolderItem.imageViewDelete.setVisibility(View.INVISIBLE);
              viewHolderItem.imageViewCancel.setVisibility(View.VISIBLE);
              viewHolderItem.imageViewDownload.setVisibility(View.INVISIBLE);
              viewHolderItem.progressBar.setVisibility(View.VISIBLE);
              viewHolderItem.progressBar.setIndeterminate(false);
              break;
            }
            // A partial download can be resumed with download or removed with delete, and no
            // progress bar is shown.
            case Offline.INCOMPLETE: {
              viewHolderItem.imageViewDelete.setVisibility(View.VISIBLE);
              viewHolderItem.imageViewCancel.setVisibility(View.INVISIBLE);
              viewHolderItem.imageViewDownload.setVisibility(View.VISIBLE);
              viewHolderItem.progressBar.setIndeterminate(false);
              viewHolderItem.progressBar.setVisibility(View.INVISIBLE);
              break;
            }
            // A finished region offers only delete.
            case Offline.COMPLETE: {
              viewHolderItem.imageViewDelete.setVisibility(View.VISIBLE);
              viewHolderItem.imageViewCancel.setVisibility(View.INVISIBLE);
              viewHolderItem.imageViewDownload.setVisibility(View.INVISIBLE);
              viewHolderItem.progressBar.setIndeterminate(false);
              viewHolderItem.progressBar.setVisibility(View.INVISIBLE);
              break;
            }
          }
        }

        // Runs on every bind, after the state switch, so it overrides any download icon that
        // switch made visible.
        if (offline.getStyle() == MapStyle.UNKNOWN) {
          viewHolderItem.imageViewDownload.setVisibility(View.INVISIBLE);
        }

        String size = "";

        // A size of zero leaves the label empty. For example, 5242880 bytes / 1048576 gives
        // "5.0MB", and the decimal separator follows the default locale.
        if (offline.getCompletedResourceSize() > 0L) {
          size = String.format("%.1fMB", offline.getCompletedResourceSize() / MEGABYTE);
        }

        // Set on every bind rather than only on a state change, so percentage updates within
        // DOWNLOADING still reach the bar.
        if (viewHolderItem.state == Offline.DOWNLOADING) {
          Timber.d("progress %d", offline.getPercentage());
          viewHolderItem.progressBar.setProgress(offline.getPercentage());
        }

        // Shows the style name followed by the size, with a trailing space when no size is known.
        viewHolderItem.styleView.setText(viewHolderItem.style + " " + size);

      }

    } else if (holder instanceof Header) {
      ((Header) holder).progressBar.setProgress(progress);
    }
  }

  /**
   * Refreshes only adapter position 0, the header, which rebinds with the new value.
   */
  public void setProgress(int progress) {
    this.progress = progress;
    this.notifyItemChanged(0);
  }


  /**
   * Holder for the header row; only its progress bar is bound.
   */
  public class Header extends RecyclerView.ViewHolder {
    ProgressBar progressBar;
    public Header(View itemView) {
      super(itemView);
      progressBar = itemView.findViewById(R.id.progressBar);
    }
  }


  /**
   * Holder for one region row. It is its own click listener for the row frame and the three action
   * icons.
   */
  public static class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

    private FrameLayout frameLayout;
    private TextView    titleView;
    private TextView    styleView;
    private ImageView   imageView;
    private ImageView   imageViewDelete;
    private ImageView   imageViewDownload;
    private ImageView   imageViewCancel;
    private ProgressBar progressBar;

    private ItemListener listener;

    /**
     * -1 means no region has been bound yet, so the first bind always fills in the title and
     * style.
     */
    private long id = -1;
    private String style;
    /**
     * Last state applied to the icons, compared against Offline.getState() on each bind.
     */
    private int state = 0;

    public ViewHolderItem(@NonNull View itemView) {
      super(itemView);
      frameLayout = itemView.findViewById(R.id.frame_layout);
      titleView = itemView.findViewById(R.id.text_title);
      styleView = itemView.findViewById(R.id.text_style);
      imageView = itemView.findViewById(R.id.image_view);
      progressBar = itemView.findViewById(R.id.progress_bar);
      // A maximum of 100 lets Offline.getPercentage() be passed to setProgress unchanged.
      progressBar.setMax(100);
      imageViewDelete = itemView.findViewById(R.id.imageDelete);
      imageViewDownload = itemView.findViewById(R.id.imageDownload);
      imageViewCancel = itemView.findViewById(R.id.imageCancel);
      frameLayout.setOnClickListener(this);
      imageViewDelete.setOnClickListener(this);
      imageViewDownload.setOnClickListener(this);
      imageViewCancel.setOnClickListener(this);
    }

    public void bind(ItemListener listener) {
      this.listener = listener;
    }

    @Override
    public void onClick(View v) {
      // Chooses the command from the tapped view's id and reports the id of the region currently
      // bound to this holder.
      switch (v.getId()) {
        case R.id.frame_layout: {
          if (listener != null) {
            listener.onItemCommand(this.id, CLICKED);
          }
          break;
        }
        case R.id.imageDelete: {
          if (listener != null) {
            listener.onItemCommand(this.id, DELETE);
          }
          break;
        }
        case R.id.imageDownload: {
          if (listener != null) {
            listener.onItemCommand(this.id, DOWNLOAD);
          }
          break;
        }
        case R.id.imageCancel: {
          if (listener != null) {
            listener.onItemCommand(this.id, CANCEL);
          }
          break;
        }
      }
    }

  }

  @Override
  public int getItemViewType(int position) {
    if (isPositionHeader(position)) {
      return TYPE_HEADER;
    }
    return TYPE_ITEM;
  }

  @Override
  public int getItemCount() {
    // One slot for the header plus one per region. For example, three regions give a count of 4.
    int count = 0;

    if (header) {
      count++;
    }

    if (this.data != null && this.data.size() > 0) {
      count = count + this.data.size();
    }

    return count;
  }

  private boolean isPositionHeader(int position) {
    return position == 0;
  }

}
