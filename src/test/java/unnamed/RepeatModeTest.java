package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepeatModeTest {

	@Test
	public void cyclesNoneAllOneAndKeepsItsCodes() {
		Context context = RuntimeEnvironment.getApplication();
		RepeatMode mode = RepeatMode.REPEAT_NONE;
		String[] labels = new String[3];
		for (int i = 0; i < 3; i++) {
			mode = mode.next();
			labels[i] = context.getString(mode.getLabelResId());
			assertEquals(mode, RepeatMode.fromCode(mode.getCode()));
		}
		assertEquals(RepeatMode.REPEAT_NONE, mode);
		assertEquals("Repeat all", labels[0]);
		assertEquals("Repeat one", labels[1]);
		assertEquals("Repeat off", labels[2]);
		assertEquals(RepeatMode.REPEAT_NONE, RepeatMode.fromCode(7));
	}
}
