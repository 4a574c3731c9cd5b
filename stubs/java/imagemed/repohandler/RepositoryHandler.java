// Small working replacement for the application's repository handler.
package imagemed.repohandler;

import imagemed.imsession.IMEnvBase;

/** Finds where a study of a repository lies: $REPOSITORY_HOME/REPOSITORY/STUDY. */
public class RepositoryHandler {

    public static String getLocation(Repository repository, String study) {
        return IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + repository + "/" + study;
    }
}
