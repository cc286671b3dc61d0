// Stand-in for the push service's application base class (AirBop): a plain Application.
package com.evvono.quran.Pashto.translation;

import android.app.Application;

public class AirBopApplication extends Application {
}
