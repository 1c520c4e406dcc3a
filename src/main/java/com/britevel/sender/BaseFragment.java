package com.britevel.sender;

import androidx.fragment.app.Fragment;

/**
 * Base class of the app's pages; MainActivity shows one of them at a time in its fragment container.
 */
public class BaseFragment extends Fragment {
}
