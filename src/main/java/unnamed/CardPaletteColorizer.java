/*
 * Sets a CardView's background color from an artwork bitmap once it has loaded, picking a palette
 * swatch off the main thread and caching the chosen color per bitmap. The constructor tags the
 * card with a bind token, and a result is applied only while the card is still reachable and still
 * carries that same token. A card rebound to other content therefore keeps its new color. Two
 * static caches, one for each value of darkTheme, store either the color or -1 when no target
 * swatch matched.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;

public class CardPaletteColorizer extends ArtworkLoader.Callback {

    /**
     * Keyed by the bitmap's System.identityHashCode; a missing key reads back as the
     * Integer.MIN_VALUE default passed to get.
     */
    private static final SparseIntArray darkColorCache = new SparseIntArray();
    private static final SparseIntArray lightColorCache = new SparseIntArray();

    private WeakReference<CardView> viewRef;
    private boolean darkTheme = false;
    private Object tag2;

    public CardPaletteColorizer(CardView cardView, Object bindTag) {
        this.tag2 = bindTag;
        // darkTheme takes the result of isLightPalette and selects both the cache and the pair of
        // swatch targets.
        darkTheme = ThemeHelper.isLightPalette(cardView.getContext());
        cardView.setTag(bindTag);
        viewRef = new WeakReference<CardView>(cardView);
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap) {
        try {
            final int key = System.identityHashCode(bitmap);
            int cachedColor = (darkTheme ? darkColorCache
                    : lightColorCache).get(key, Integer.MIN_VALUE);
            if (cachedColor != Integer.MIN_VALUE) {
                // -1 is cached when no usable color was found
                if (cachedColor != -1 && viewRef.get() != null
                        && viewRef.get().getTag() == tag2) {
                    viewRef.get().setCardBackgroundColor(cachedColor);
                }
            } else {
                final Palette.Builder builder = new Palette.Builder(bitmap);
                // Removes the builder's default targets, so only the two added below are resolved,
                // and the second one serves as the fallback.
                builder.clearTargets();
                if (darkTheme) {
                    builder.addTarget(Target.MUTED);
                    builder.addTarget(Target.VIBRANT);
                } else {
                    builder.addTarget(Target.DARK_VIBRANT);
                    builder.addTarget(Target.DARK_MUTED);
                }
                final Palette.PaletteAsyncListener listener = new Palette.PaletteAsyncListener() {

                    @Override
                    public void onGenerated(Palette p) {
                        // If generation failed, p is null and the exception is caught below before
                        // anything is cached, so the next load of the same bitmap tries again.
                        try {
                            int color;
                            if (darkTheme) {
                                // -1 is the default returned when the target swatch is absent, and
                                // it triggers the fallback target.
                                color = p.getMutedColor(-1);

                                if (color == -1) {
                                    color = p.getVibrantColor(-1);
                                }
                            } else {
                                color = p.getDarkVibrantColor(-1);

                                if (color == -1) {
                                    color = p.getDarkMutedColor(-1);
                                }
                            }

                            (darkTheme ? darkColorCache : lightColorCache).put(key,
                                    color);

                            if (color != -1 && viewRef.get() != null
                                    && viewRef.get().getTag() == tag2) {
                                viewRef.get().setCardBackgroundColor(color);
                            }
                        } catch (Throwable t) {
                            AppLog.logException(t);
                        }
                    }
                };

                // Runs on the parallel thread pool rather than the serial default executor. The
                // builder already holds the bitmap, so the passed array is not read, and
                // onPostExecute hands the palette to the listener on the main thread.
                new AsyncTask<Bitmap, Void, Palette>() {

                    protected Palette generatePalette(Bitmap... p1) {
                        Palette p = null;
                        try {
                            p = builder.generate();
                        } catch (Throwable t) {
                            AppLog.logErrorMessage("Exception thrown during async generate: "
                                    + t.getMessage());
                        }
                        return p;
                    }

                    protected void deliverPalette(Palette palette) {
                        listener.onGenerated(palette);
                    }

                    @Override
                    protected Palette doInBackground(Bitmap[] params) {
                        return generatePalette(params);
                    }

                    @Override
                    protected void onPostExecute(Palette result) {
                        deliverPalette(result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{bitmap});
            }

        } catch (Throwable t) {
            AppLog.logErrorMessage("Error when assign palette: " + t.getMessage());
        }

    }

}
