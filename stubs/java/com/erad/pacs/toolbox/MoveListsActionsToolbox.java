// Small working replacement for the application's move of users' lists and actions into the database.
package com.erad.pacs.toolbox;

import com.erad.pacs.modules.gwt.exception.EPException;
import com.erad.pacs.modules.gwt.exception.OwnXMLParseException;

import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Moves users' lists and actions from their config.xml into the database, batch by batch. */
public class MoveListsActionsToolbox {

    public static final int TASK_WORK_LIMIT = 10;
    private static final String WORK_TABLE = "MOVE_LISTS_ACTIONS_WORK";

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(IMEnvBase.getEnv("DB_URL"));
    }

    /** The next batch of users; the work table is made from the user folders when it does not exist. */
    public static List<String> getNextUserIds() {
        List<String> userIds = new ArrayList<>();
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            if (!connection.getMetaData().getTables(null, null, WORK_TABLE, null).next()) {
                statement.executeUpdate("CREATE TABLE " + WORK_TABLE + " (user_id VARCHAR PRIMARY KEY)");
                File[] folders = new File(IMEnvBase.getEnv("USERS_HOME")).listFiles(File::isDirectory);
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + WORK_TABLE + " VALUES (?)")) {
                    for (File folder : folders == null ? new File[0] : folders) {
                        insert.setString(1, folder.getName());
                        insert.executeUpdate();
                    }
                }
            }
            ResultSet rs = statement.executeQuery("SELECT user_id FROM " + WORK_TABLE + " ORDER BY user_id LIMIT " + TASK_WORK_LIMIT);
            while (rs.next()) {
                userIds.add(rs.getString(1));
            }
        } catch (SQLException ex) {
            Helper.defaultCatch(ex);
        }
        return userIds;
    }

    public static void dropWorkTable() {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS " + WORK_TABLE);
        } catch (SQLException ex) {
            Helper.defaultCatch(ex);
        }
    }

    /** True only when every one of the users was removed from the work table. */
    public static boolean deleteUserIds(List<String> userIds) {
        int removed = 0;
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement("DELETE FROM " + WORK_TABLE + " WHERE user_id = ?")) {
            for (String userId : userIds) {
                statement.setString(1, userId);
                removed += statement.executeUpdate();
            }
        } catch (SQLException ex) {
            Helper.defaultCatch(ex);
            return false;
        }
        return !userIds.isEmpty() && removed == userIds.size();
    }

    /** Each list and action of the user's config.xml becomes a row; true when anything was moved. */
    public static boolean moveListsActions(String userId, boolean removeFromConfig) throws EPException, OwnXMLParseException, SQLException {
        File config = new File(IMEnvBase.getEnv("USERS_HOME") + "/" + userId + "/config.xml");
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config);
        } catch (Exception ex) {
            throw new OwnXMLParseException("Cannot parse " + config, ex);
        }
        boolean moved = false;
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            for (String kind : new String[] {"list", "action"}) {
                NodeList nodes = document.getElementsByTagName(kind);
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO user_" + kind + "s VALUES (?, ?, ?)")) {
                    for (int i = nodes.getLength() - 1; i >= 0; i--) {
                        Element element = (Element) nodes.item(i);
                        insert.setString(1, userId);
                        insert.setString(2, element.getAttribute("name"));
                        insert.setString(3, element.getTextContent());
                        insert.executeUpdate();
                        if (removeFromConfig) {
                            element.getParentNode().removeChild(element);
                        }
                        moved = true;
                    }
                }
            }
            if (removeFromConfig && moved) {
                try {
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(config));
                } catch (Exception ex) {
                    throw new EPException("Cannot write " + config, ex);
                }
            }
            connection.commit();
        }
        return moved;
    }
}
