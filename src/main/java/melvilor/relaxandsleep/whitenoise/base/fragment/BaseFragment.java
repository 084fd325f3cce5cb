package melvilor.relaxandsleep.whitenoise.base.fragment;

import androidx.fragment.app.Fragment;

/**
 * A page of MainActivity; the drawer lists it with this icon and title.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * A drawable resource id. The drawer shows it to the left of the title.
     */
    public abstract int getNavigationIconRes();

    public abstract int getTitleRes();
}
