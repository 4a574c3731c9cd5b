// Stand-in for the task daemon's script base class: the hooks that the daemon calls, with defaults.
package imagemed.taskd;

import com.erad.pacs.modules.gwt.exception.usermanager.SessionException;
import com.erad.pacs.services.usermanager.client.Session;

import imagemed.util.DrWatson;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/** A task script that the daemon runs. */
public abstract class IMScript {

    protected abstract boolean parseArguments(String[] argv, Properties prpArgs);

    protected abstract int runCommand(Properties prpArgs, int retry, IMScriptContext context);

    protected abstract String getDisplayName(Properties args);

    protected abstract List<String> getResources(Properties args);

    protected void cleanup(Properties args) {
    }

    protected String toPrintString(Properties args) {
        return getDisplayName(args);
    }

    protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
        return null;
    }

    protected String getProperty(String property, Properties args) {
        return args.getProperty(property);
    }

    /** A session of the daemon's own user, with a fresh id. */
    protected Session getTaskdSession() throws InvalidKeyException, SessionException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, UnrecoverableEntryException, SignatureException, IOException {
        return new Session("taskd", UUID.randomUUID().toString());
    }
}
