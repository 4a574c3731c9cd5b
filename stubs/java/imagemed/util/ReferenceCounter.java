// Small working replacement for the application's object reference counter.
package imagemed.util;

import imagemed.imsession.IMEnvBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Keeps who holds a reference to an object. */
public class ReferenceCounter {

    public static void removeReference(String type, String name, String owner) {
        try (Connection connection = DriverManager.getConnection(IMEnvBase.getEnv("DB_URL"));
                PreparedStatement statement = connection.prepareStatement("DELETE FROM object_references WHERE type = ? AND name = ? AND owner = ?")) {
            statement.setString(1, type);
            statement.setString(2, name);
            statement.setString(3, owner);
            statement.executeUpdate();
        } catch (SQLException ex) {
            Helper.defaultCatch(ex);
        }
    }
}
