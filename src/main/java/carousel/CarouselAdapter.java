package carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cylerel.app.R;

/**
 * The pages of the welcome carousel. The slides are declared in the screen's layout as the
 * children of the (hidden) carousel_pages container; the adapter takes them out of it and shows
 * one per pager page. A layout without that container gives an empty carousel.
 */
public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.PageHolder> {

    public static class PageHolder extends RecyclerView.ViewHolder {
        public final FrameLayout frame;

        PageHolder(FrameLayout frame) {
            super(frame);
            this.frame = frame;
        }
    }

    public final Context context;
    public final List<View> pages = new ArrayList<>();

    public CarouselAdapter(Context context, View root) {
        this.context = context;
        View container = root != null ? root.findViewById(R.id.carousel_pages) : null;
        if (container instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) container;
            while (group.getChildCount() > 0) {
                View page = group.getChildAt(0);
                group.removeViewAt(0);
                pages.add(page);
            }
            group.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(frame);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        View page = pages.get(position);
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        holder.frame.removeAllViews();
        holder.frame.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
