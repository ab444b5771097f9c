/*
 * Builds the standby driver's folder path by joining LogFiles.internalDir, usr_data and that
 * driver's login with AtraxKT.pathSeparator; it only forms the string and creates nothing on disk.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * The data folder of the driver on standby: internalDir/usr_data/login.
 */
public final class PathProvider {

    public static String getPath() {
        return LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data" + AtraxKT.pathSeparator + AtraxKT.serverConfig.getStandbyDriver().login;
    }
}
