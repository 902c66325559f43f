package uk.co.senab.actionbarpulltorefresh.library;

/** Stand-in for ActionBar-PullToRefresh's Options: the header layout and transformer, and when to refresh. */
public class Options {
    int mHeaderLayout;
    HeaderTransformer mHeaderTransformer;
    boolean mRefreshOnUp;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private final Options mOptions = new Options();

        public Builder headerLayout(int layoutResId) {
            mOptions.mHeaderLayout = layoutResId;
            return this;
        }

        public Builder headerTransformer(HeaderTransformer transformer) {
            mOptions.mHeaderTransformer = transformer;
            return this;
        }

        /** With true, a refresh starts when a pull past the threshold is released; else as soon as it passes. */
        public Builder refreshOnUp(boolean refreshOnUp) {
            mOptions.mRefreshOnUp = refreshOnUp;
            return this;
        }

        public Options build() {
            return mOptions;
        }
    }
}
