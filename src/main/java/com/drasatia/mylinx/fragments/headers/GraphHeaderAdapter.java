/*
 * Base for header adapters that inflate one layout resource and bind it to a holder. inflatedView
 * records the context it is given, so subclasses that read mContext while binding need
 * createViewHolder to have run first. The default createViewHolder wraps the view in a plain
 * GraphViewHolder, and subclasses may return their own holder type.
 */
package com.drasatia.mylinx.fragments.headers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import timber.log.Timber;

/**
 * Base class for creating and binding graph header views.
 */
public abstract class GraphHeaderAdapter {
    private static final String TAG = "GraphHeaderAdapter";
    public View infoButton = null;
    public View maybeGraph = null;
    protected Context mContext;
    private final int mLayoutResID;

    public GraphHeaderAdapter(int layoutResID) {
        mLayoutResID = layoutResID;
    }

    public RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent) {
        return viewHolderForView(inflatedView(context, parent));
    }

    protected View inflatedView(Context context, ViewGroup parent) {
        Timber.d("inflatedView: ");
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false, so the parent only supplies layout parameters and the
        // RecyclerView attaches the view itself.
        return inflater.inflate(mLayoutResID, parent, false);
    }

    protected GraphViewHolder viewHolderForView(View view) {
        return new GraphViewHolder(view);
    }

    public abstract void onBindViewHolder(GraphViewHolder holder);

    /**
     * Supplies a double value for display.
     */
    public interface DisplayDoubleRetriever {
        double getDouble();
    }
}
