package com.velmetra;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class) @org.robolectric.annotation.Config(application = android.app.Application.class)
public class BuildSmokeTest {
    @Test public void res() { assertEquals("Required", RuntimeEnvironment.getApplication().getString(com.velmetra.dataplicity.core.R.string.validation_required)); }
}
