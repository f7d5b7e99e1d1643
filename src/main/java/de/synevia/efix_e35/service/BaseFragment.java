/*
 * Base for fragments that forward action bar title and list-navigation changes to their host
 * activity. The host is captured as the listener in onAttach when it implements
 * OnTitleChangedListener; otherwise the cast failure is printed, and every setter does nothing,
 * since each checks the listener for null first.
 */
package de.synevia.efix_e35.service;

import android.app.Activity;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Allow changing Activity title or navigation item selection
        try {
            mOnTitleChangedListener = (OnTitleChangedListener) activity;
        } catch(ClassCastException e) {
            e.printStackTrace();
        }
    }
    
    protected void setDefaultActionBarTitle() {
        // Passing null lets BaseActivity's listener fall back to the title stored in the launching
        // intent.
        setActionBarTitle(null);
    }
    
    protected void setActionBarTitle(String title) {
        if (mOnTitleChangedListener != null) mOnTitleChangedListener.onTitleChanged(title);
    }
    
    protected void setActionBarListNavigationItem(int itemPosition) {
        if (mOnTitleChangedListener != null) mOnTitleChangedListener.onListNavigationItemChanged(itemPosition);
    }
    
    protected void setActionBarListNavigationItem(String title) {
        // The title is upper-cased before forwarding; a null title throws here when a listener is
        // attached.
        if (mOnTitleChangedListener != null) mOnTitleChangedListener.onListNavigationItemChanged(title.toUpperCase());
    }

    /**
     * @return Activity screen measurements
     */
    public DisplayMetrics getDisplayMetrics() {
        return this.getActivity().getResources().getDisplayMetrics();
    }
    
    private OnTitleChangedListener mOnTitleChangedListener;
    
    public interface OnTitleChangedListener {
        public void onTitleChanged(final String title);
        public void onListNavigationItemChanged(final int position);
        public void onListNavigationItemChanged(final String title);
    }
}
