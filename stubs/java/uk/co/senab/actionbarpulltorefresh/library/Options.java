/*
 * Unlike the library, there is no default header layout or transformer here, so setup needs both.
 */
package uk.co.senab.actionbarpulltorefresh.library;

/** Stand-in for ActionBar-PullToRefresh's Options: the header layout and transformer. */
public class Options {
    int mHeaderLayout;
    HeaderTransformer mHeaderTransformer;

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

        /** A refresh starts when a pull past the threshold is released; that is the only mode here. */
        public Builder refreshOnUp(boolean refreshOnUp) {
            return this;
        }

        public Options build() {
            return mOptions;
        }
    }
}
