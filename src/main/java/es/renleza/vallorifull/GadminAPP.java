/*
 * Application subclass holding process-wide static state: a context and the last visited link.
 * Both stay null until their setters are called.
 */
package es.renleza.vallorifull;

import android.app.Application;
import android.content.Context;

public class GadminAPP extends Application {

    private static Context mContext;
    private static String lastLinkVisited;

    public static String getLastLinkVisited() {
        return lastLinkVisited;
    }

    public static void setLastLinkVisited(String lastLinkV) {
        lastLinkVisited = lastLinkV;
    }

    public static Context getContext(){
        return mContext;
    }

    public static void setContext(Context c){
        mContext = c;
    }
}
