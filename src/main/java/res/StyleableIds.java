package res;

import com.dalridex.ringtones.bonjovi.its.my.life.offline.R;

/** The styleable attribute arrays that views read by index. */
public final class StyleableIds {

	public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

	private StyleableIds() {
	}
}
