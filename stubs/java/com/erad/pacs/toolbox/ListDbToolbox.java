// Small working replacement for the application's user list database access.
package com.erad.pacs.toolbox;

import imagemed.imsession.IMEnvBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Reads users' lists from the database. */
public class ListDbToolbox {

    public static boolean hasUserList(String userId) throws SQLException {
        try (Connection connection = DriverManager.getConnection(IMEnvBase.getEnv("DB_URL"));
                PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM user_lists WHERE user_id = ?")) {
            statement.setString(1, userId);
            return statement.executeQuery().next();
        }
    }
}
