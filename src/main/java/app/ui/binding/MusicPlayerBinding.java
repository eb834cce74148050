/*
 * Binds the music_player layout, a ConstraintLayout root holding a player screen's cover, buttons,
 * seek bar, text views and divider. inflate builds the tree without attaching it, adds the root to
 * a parent when asked, then calls bind. bind resolves all 22 child views by ID and passes them to
 * the private constructor, which stores each one in a final public field. Callers use those fields
 * directly and get the root from getRoot.
 */
package app.ui.binding;

/**
 * Every public field is non-null once bind returns, since bind throws before construction if any
 * lookup comes back null.
 */
public final class MusicPlayerBinding implements androidx.viewbinding.ViewBinding {
    /**
     * Same object that bind received, cast to ConstraintLayout.
     */
    @androidx.annotation.NonNull private final androidx.constraintlayout.widget.ConstraintLayout rootView;
    /**
     * Bound from cover_image, the first lookup, so a layout missing it reports cover_image before
     * anything else.
     */
    @androidx.annotation.NonNull public final android.widget.ImageView coverImage;
    /**
     * Bound from lyric_text, the 21st lookup; this is a distinct ID from lyrics_button behind
     * lyricsButton.
     */
    @androidx.annotation.NonNull public final android.widget.TextView lyricText;
    /**
     * Bound from title_text, the 17th lookup, which is separate from title_bar behind titleBar.
     */
    @androidx.annotation.NonNull public final android.widget.TextView titleText;
    /**
     * Bound from artist_text, the 18th lookup.
     */
    @androidx.annotation.NonNull public final android.widget.TextView artistText;
    /**
     * Bound from current_time_text, the 19th lookup.
     */
    @androidx.annotation.NonNull public final android.widget.TextView currentTimeText;
    /**
     * Bound from total_time_text, the 20th lookup.
     */
    @androidx.annotation.NonNull public final android.widget.TextView totalTimeText;
    /**
     * Bound from left_controls, the 13th lookup; it must be a LinearLayout or the typed assignment
     * throws.
     */
    @androidx.annotation.NonNull public final android.widget.LinearLayout leftControls;
    /**
     * Bound from right_controls, the 14th lookup, with the same LinearLayout requirement.
     */
    @androidx.annotation.NonNull public final android.widget.LinearLayout rightControls;
    /**
     * Bound from seek_bar, the 15th lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.lib.theme.view.ThemeSeekBar seekBar;
    /**
     * Bound from title_bar, the 16th lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.TitleBar titleBar;
    /**
     * Bound from avatar_image, the third lookup, which sits between play_button and prev_button.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.CircleImageView avatarImage;
    /**
     * Bound from play_button, the second lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton playButton;
    /**
     * Bound from prev_button, the fourth lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton prevButton;
    /**
     * Bound from next_button, the fifth lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton nextButton;
    /**
     * Bound from rewind_button, the sixth lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton rewindButton;
    /**
     * Bound from fast_forward_button, the seventh lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton fastForwardButton;
    /**
     * Bound from repeat_button, the eighth lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton repeatButton;
    /**
     * Bound from shuffle_button, the ninth lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton shuffleButton;
    /**
     * Bound from favorite_button, the tenth lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton favoriteButton;
    /**
     * Bound from lyrics_button, the 11th lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton lyricsButton;
    /**
     * Bound from more_button, the 12th lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.image.ImageButton moreButton;
    /**
     * Bound from divider, the last lookup. It is typed as plain View, so any view class under that
     * ID passes without a cast failure.
     */
    @androidx.annotation.NonNull public final android.view.View divider;
    
    /**
     * Parameters follow bind's lookup order, not the field declaration order. Ten of them are
     * ImageButton and five are TextView, so swapping two of the same type still compiles and
     * silently binds the wrong views.
     */
    private MusicPlayerBinding(androidx.constraintlayout.widget.ConstraintLayout rootView, android.widget.ImageView coverImage, io.legado.app.ui.widget.image.ImageButton playButton, io.legado.app.ui.widget.image.CircleImageView avatarImage, io.legado.app.ui.widget.image.ImageButton prevButton, io.legado.app.ui.widget.image.ImageButton nextButton, io.legado.app.ui.widget.image.ImageButton rewindButton, io.legado.app.ui.widget.image.ImageButton fastForwardButton, io.legado.app.ui.widget.image.ImageButton repeatButton, io.legado.app.ui.widget.image.ImageButton shuffleButton, io.legado.app.ui.widget.image.ImageButton favoriteButton, io.legado.app.ui.widget.image.ImageButton lyricsButton, io.legado.app.ui.widget.image.ImageButton moreButton, android.widget.LinearLayout leftControls, android.widget.LinearLayout rightControls, io.legado.app.lib.theme.view.ThemeSeekBar seekBar, io.legado.app.ui.widget.TitleBar titleBar, android.widget.TextView titleText, android.widget.TextView artistText, android.widget.TextView currentTimeText, android.widget.TextView totalTimeText, android.widget.TextView lyricText, android.view.View divider) {
        // Assigns by name, so the position of each assignment on this line does not matter; only
        // the parameter order must match the call in bind.
        this.rootView = rootView;this.coverImage = coverImage;this.playButton = playButton;this.avatarImage = avatarImage;this.prevButton = prevButton;this.nextButton = nextButton;this.rewindButton = rewindButton;this.fastForwardButton = fastForwardButton;this.repeatButton = repeatButton;this.shuffleButton = shuffleButton;this.favoriteButton = favoriteButton;this.lyricsButton = lyricsButton;this.moreButton = moreButton;this.leftControls = leftControls;this.rightControls = rightControls;this.seekBar = seekBar;this.titleBar = titleBar;this.titleText = titleText;this.artistText = artistText;this.currentTimeText = currentTimeText;this.totalTimeText = totalTimeText;this.lyricText = lyricText;this.divider = divider;
    }
    
    /**
     * Returns the root captured in bind, not a new lookup.
     */
    @Override @androidx.annotation.NonNull public androidx.constraintlayout.widget.ConstraintLayout getRoot() {return rootView;}
    
    /**
     * Delegates with a null parent and false, so the root is never attached and gets no parent to
     * build layout params from.
     */
    @androidx.annotation.NonNull public static MusicPlayerBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater) {return inflate(inflater, null, false);}
    /**
     * Inflates with attachToRoot false and adds the root to parent before bind, so a missing view
     * still leaves the root attached. A null parent with addToParent true throws at
     * parent.addView.
     */
    @androidx.annotation.NonNull public static MusicPlayerBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean addToParent) {final android.view.View root = inflater.inflate(io.legado.app.R.layout.music_player, parent, false);if (addToParent) {parent.addView(root);}return bind(root);}
    /**
     * 22 lookups in fixed order, from cover_image to divider. The first absent view ends the block
     * with id still holding its ID, so the message names that view and none after it. The typed
     * lookups turn a view of another class under an ID into ClassCastException, not the missing-view
     * exception. The root must be a ConstraintLayout.
     */
    @androidx.annotation.NonNull public static MusicPlayerBinding bind(@androidx.annotation.NonNull android.view.View view) {android.widget.ImageView coverImage = null;io.legado.app.ui.widget.image.ImageButton playButton = null;io.legado.app.ui.widget.image.CircleImageView avatarImage = null;io.legado.app.ui.widget.image.ImageButton prevButton = null, nextButton = null, rewindButton = null, fastForwardButton = null, repeatButton = null, shuffleButton = null, favoriteButton = null, lyricsButton = null, moreButton = null;android.widget.LinearLayout leftControls = null, rightControls = null;io.legado.app.lib.theme.view.ThemeSeekBar seekBar = null;io.legado.app.ui.widget.TitleBar titleBar = null;android.widget.TextView titleText = null, artistText = null, currentTimeText = null, totalTimeText = null, lyricText;final android.view.View divider; int id;missingId: {id = io.legado.app.R.id.cover_image;coverImage = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (coverImage == null) {break missingId;}id = io.legado.app.R.id.play_button;playButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (playButton == null) {break missingId;}id = io.legado.app.R.id.avatar_image;avatarImage = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (avatarImage == null) {break missingId;}id = io.legado.app.R.id.prev_button;prevButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (prevButton == null) {break missingId;}id = io.legado.app.R.id.next_button;nextButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (nextButton == null) {break missingId;}id = io.legado.app.R.id.rewind_button;rewindButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (rewindButton == null) {break missingId;}id = io.legado.app.R.id.fast_forward_button;fastForwardButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (fastForwardButton == null) {break missingId;}id = io.legado.app.R.id.repeat_button;repeatButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (repeatButton == null) {break missingId;}id = io.legado.app.R.id.shuffle_button;shuffleButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (shuffleButton == null) {break missingId;}id = io.legado.app.R.id.favorite_button;favoriteButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (favoriteButton == null) {break missingId;}id = io.legado.app.R.id.lyrics_button;lyricsButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (lyricsButton == null) {break missingId;}id = io.legado.app.R.id.more_button;moreButton = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (moreButton == null) {break missingId;}id = io.legado.app.R.id.left_controls;leftControls = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (leftControls == null) {break missingId;}id = io.legado.app.R.id.right_controls;rightControls = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (rightControls == null) {break missingId;}id = io.legado.app.R.id.seek_bar;seekBar = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (seekBar == null) {break missingId;}id = io.legado.app.R.id.title_bar;titleBar = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (titleBar == null) {break missingId;}id = io.legado.app.R.id.title_text;titleText = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (titleText == null) {break missingId;}id = io.legado.app.R.id.artist_text;artistText = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (artistText == null) {break missingId;}id = io.legado.app.R.id.current_time_text;currentTimeText = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (currentTimeText == null) {break missingId;}id = io.legado.app.R.id.total_time_text;totalTimeText = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (totalTimeText == null) {break missingId;}id = io.legado.app.R.id.lyric_text;lyricText = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (lyricText == null) {break missingId;}id = io.legado.app.R.id.divider;divider = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (divider == null) {break missingId;}return new MusicPlayerBinding((androidx.constraintlayout.widget.ConstraintLayout) view, coverImage, playButton, avatarImage, prevButton, nextButton, rewindButton, fastForwardButton, repeatButton, shuffleButton, favoriteButton, lyricsButton, moreButton, leftControls, rightControls, seekBar, titleBar, titleText, artistText, currentTimeText, totalTimeText, lyricText, divider);}final String resourceName = view.getResources().getResourceName(id);throw new NullPointerException("Missing required view with ID: ".concat(resourceName));}
}
