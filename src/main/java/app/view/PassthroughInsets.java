package app.view;

/**
 * {@link InsetsApplier} that returns its argument unchanged.
 */
public final class PassthroughInsets implements InsetsApplier {
    /**
     * Shared instance; the class keeps no state, so one copy serves every caller.
     */
    public static final PassthroughInsets instance = new PassthroughInsets();

    @Override
    public final ContentInfoCompat applyInsets(ContentInfoCompat insets) {
        return insets;
    }
}
