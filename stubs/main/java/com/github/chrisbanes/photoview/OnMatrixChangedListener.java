// Stand-in for com.github.chrisbanes.photoview.OnMatrixChangedListener (that library is not served by the
// registries); hands on to io.getstream.photoview, which is.
package com.github.chrisbanes.photoview;

/**
 * Told the displayed rectangle each time a PhotoView's matrix changes.
 */
public interface OnMatrixChangedListener extends io.getstream.photoview.OnMatrixChangedListener {
}
