/*
 * Receives found file names and exposes an active flag and a stop request.
 */
package app.device.identity;

import java.util.List;

public interface ScanListener {

    void onFilesFound(List<String> foundFiles);

    boolean isActive();

    void stop();
}
