package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's data set: rows in memory. select evaluates "'text'+field+... alias"
 * expressions; groupBy() with groupConcat joins the values of all rows.
 */
public class DataSet implements Iterator<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int index;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return index < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(index++));
    }

    public DataSet select(String[] expressions) {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String expression : expressions) {
                String expr = expression.trim();
                int aliasAt = expr.lastIndexOf(' ');
                String alias = aliasAt > expr.lastIndexOf('\'') ? expr.substring(aliasAt + 1) : expr;
                String body = aliasAt > expr.lastIndexOf('\'') ? expr.substring(0, aliasAt).trim() : expr;
                values.put(alias, evaluate(body, row));
            }
            selected.add(values);
        }
        return new DataSet(selected);
    }

    private static Object evaluate(String body, Map<String, Object> row) {
        List<String> terms = new ArrayList<>();
        StringBuilder term = new StringBuilder();
        boolean quoted = false;
        for (char c : body.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '+' && !quoted) {
                terms.add(term.toString().trim());
                term.setLength(0);
            } else {
                term.append(c);
            }
        }
        terms.add(term.toString().trim());
        if (terms.size() == 1 && !body.startsWith("'")) {
            return row.get(body);
        }
        StringBuilder value = new StringBuilder();
        for (String t : terms) {
            if (t.startsWith("'")) {
                value.append(t, 1, t.length() - 1);
            } else if (row.get(t) != null) {
                value.append(row.get(t));
            }
        }
        return value.toString();
    }

    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(rows);
    }

    /**
     * close does nothing in this stub, unlike the host's data set, which releases the resources
     * behind it.
     */
    @Override
    public void close() {
    }

    /** The single group of all rows. */
    public static class GroupbyDataSet {
        private final List<Map<String, Object>> rows;
        private final Map<String, Object> result = new LinkedHashMap<>();

        GroupbyDataSet(List<Map<String, Object>> rows) {
            this.rows = rows;
        }

        public GroupbyDataSet groupConcat(String field, String alias, String separator) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rows.size(); i++) {
                sb.append(i > 0 ? separator : "").append(rows.get(i).get(field));
            }
            result.put(alias, sb.toString());
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> finished = new ArrayList<>();
            if (!rows.isEmpty()) {
                finished.add(result);
            }
            return new DataSet(finished);
        }
    }
}
