// Stand-in for the platform: SQL handed on to an H2 in-memory database per route, which runs the
// classpath script db/<route>.sql on its first use.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.StubStore;
import kd.bos.exception.KDBizException;

public class DB {

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.toString());
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		try (PreparedStatement statement = connection(route).prepareStatement(sql);
				ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData meta = resultSet.getMetaData();
			String[] fields = new String[meta.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = meta.getColumnLabel(i + 1);
			}
			List<Row> rows = new ArrayList<>();
			while (resultSet.next()) {
				Map<String, Object> values = new HashMap<>();
				for (int i = 0; i < fields.length; i++) {
					values.put(fields[i], resultSet.getObject(i + 1));
				}
				rows.add(new Row(values));
			}
			return new DataSet(fields, rows);
		} catch (SQLException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		try (PreparedStatement statement = connection(route).prepareStatement(sql)) {
			for (Object[] param : params) {
				for (int i = 0; i < param.length; i++) {
					statement.setObject(i + 1, param[i]);
				}
				statement.addBatch();
			}
			return statement.executeBatch();
		} catch (SQLException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	private static Connection connection(DBRoute route) throws SQLException {
		String name = route.getRouteKey();
		Connection connection = StubStore.CONNECTIONS.get(name);
		if (connection == null) {
			connection = DriverManager.getConnection(
					"jdbc:h2:mem:" + name + ";INIT=RUNSCRIPT FROM 'classpath:db/" + name + ".sql'");
			StubStore.CONNECTIONS.put(name, connection);
		}
		return connection;
	}
}
