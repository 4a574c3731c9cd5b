// Stand-in for the licensed MCS module's notifier: a constructor only, never attached.
package imagemed.dicom;

import imagemed.taskd.IMScriptContext;

/** Notifies the MCS module of a registered study. */
public class McsNotifier {

    public McsNotifier(IMScriptContext context, String study) {
    }
}
