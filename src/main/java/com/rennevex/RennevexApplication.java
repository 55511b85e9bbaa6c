/*
 * Application class that adds nothing to RennevexBaseApplication and inherits all of its behavior.
 */
package com.rennevex;

import com.rennevex.sdk.RennevexBaseApplication;

public class RennevexApplication extends RennevexBaseApplication {
}
