// Stand-in for Firebase JobDispatcher's JobParameters (the library is not served by Maven
// Central): the tag and extras of one job run.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    String getTag();

    Bundle getExtras();
}
