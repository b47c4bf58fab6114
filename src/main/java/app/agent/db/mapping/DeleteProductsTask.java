package app.agent.db.mapping;

import f.g.q.j.database.DatabaseCommand;

import java.sql.SQLException;

/**
 * Removes every stored product.
 */
public class DeleteProductsTask implements DatabaseCommand {
    public final ProductDao dao;

    public DeleteProductsTask(ProductDao dao) {
        this.dao = dao;
    }

    @Override
    public void execute() throws SQLException {
        // Deletes every row with no filter; the count of removed rows is discarded.
        dao.deleteAll();
    }
}
