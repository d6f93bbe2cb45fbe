/*
 * Collects the pieces of a SQL SELECT statement through chained calls, each returning the same
 * instance. The FROM clause always occupies the first slot of the table list, and each join call
 * appends a later entry, so joins keep the order in which they were added no matter when from() is
 * called. Order-by terms pile up in call order, while the limit and distinct settings are single
 * strings that each later call replaces. Table and column names are wrapped in backticks exactly
 * as given.
 */
package com.fendedex.designer.database;

import android.text.TextUtils;

import java.util.ArrayList;

public class Query {
    private static final String SQL_SELECT = "SELECT";
    private static final String SQL_AS = "AS";
    private static final String SQL_WILDCARD = "*";
    private static final String SQL_FROM = "FROM";
    private static final String LEFT_JOIN = "LEFT JOIN";
    private static final String NATURAL_LEFT_JOIN = "NATURAL LEFT JOIN";
    private static final String LEFT_OUTER_JOIN = "LEFT OUTER JOIN";
    private static final String NATURAL_LEFT_OUTER_JOIN = "NATURAL LEFT OUTER JOIN";
    private static final String INNER_JOIN = "INNER JOIN";
    private static final String NATURAL_INNER_JOIN = "NATURAL INNER JOIN";
    private static final String CROSS_JOIN = "CROSS JOIN";
    private static final String NATURAL_CROSS_JOIN = "NATURAL CROSS JOIN";
    private static final String NATURAL_JOIN = "NATURAL JOIN";
    private static final String SQL_USING = "USING";
    private static final String SQL_ON = "ON";
    private static final String SQL_WHERE = "WHERE";
    private static final String SQL_AND = "AND";
    private static final String SQL_OR = "OR";
    private static final String SQL_GROUP_BY = "GROUP BY";
    private static final String SQL_HAVING = "HAVING";
    private static final String SQL_ORDER_BY = "ORDER BY";
    private static final String SQL_DESC = "DESC";
    private static final String SQL_ASC = "ASC";
    private static final String SQL_LIMIT = "LIMIT";
    private static final String SQL_DISTINCT = "DISTINCT";
    private static final String SQL_UNION_ALL = "UNION ALL";
    private static final String SQL_UNION = "UNION";
    private static final String SQL_FOR_UPDATE = "FOR UPDATE";

    private ArrayList<String> aStr_columns  = new ArrayList<String>();
    private ArrayList<String> aStr_tables   = new ArrayList<String>();
    private ArrayList<String> aStr_where    = new ArrayList<String>();
    private ArrayList<String> aStr_groupBy  = new ArrayList<String>();
    private ArrayList<String> aStr_having   = new ArrayList<String>();
    private ArrayList<String> aStr_orderBy  = new ArrayList<String>();
    private String str_limit    = "";
    private String str_distinct = "";

    public Query() {
        // Reserves index 0 for the FROM clause, so that from() can use set(0, ...) without an
        // index error even if joins were added first.
        aStr_tables.add("");
    }

    public Query from(String str_table) {
        // Overwrites slot 0, so a second from() call replaces the earlier table rather than adding
        // one.
        aStr_tables.set(0, SQL_FROM+" `"+str_table+"`");
        return this;
    }

    public Query from(String str_table, String str_alias) {
        aStr_tables.set(0, SQL_FROM+" `"+str_table+"` "+SQL_AS+" `"+str_alias+"`");
        return this;
    }

    public Query leftJoinUsing(String str_table, String... astr_conds) {
        joinUsing(LEFT_JOIN, str_table, astr_conds);
        return this;
    }

    public Query leftJoinUsing(String str_table, String str_alias, String... astr_conds) {
        joinUsing(LEFT_JOIN, str_table, str_alias, astr_conds);
        return this;
    }

    private void joinUsing(String str_joinType, String str_table, String... astr_conds) {
        // For example, joinUsing(LEFT_JOIN, "b", "id", "x") appends "LEFT JOIN `b` USING(id, x)";
        // the condition columns are joined without backticks, and empty varargs give "USING()".
        aStr_tables.add(str_joinType+" `"+str_table+"` "+SQL_USING+"("+TextUtils.join(", ", astr_conds)+")");
    }

    private void joinUsing(String str_joinType, String str_table, String str_alias, String... astr_conds) {
        aStr_tables.add(str_joinType+" `"+str_table+"` "+SQL_AS+" `"+str_alias+"` "+SQL_USING+"("+TextUtils.join(", ", astr_conds)+")");
    }

    public Query orderByAsc(String str_column) {
        orderBy(str_column, SQL_ASC);
        return this;
    }

    public Query orderByDesc(String str_column) {
        orderBy(str_column, SQL_DESC);
        return this;
    }

    private void orderBy(String str_column, String str_orderType) {
        // Each call appends, so the first column given is the primary sort key; for example,
        // orderByDesc("name") stores "`name` DESC".
        aStr_orderBy.add("`"+str_column+"` "+str_orderType);
    }

    public Query limit(int int_limit) {
        // The leading space is stored with the clause, and each call replaces any earlier limit,
        // including one set by the two-argument form.
        str_limit = " "+SQL_LIMIT+" "+int_limit;
        return this;
    }

    public Query limit(int int_limit, int int_offset) {
        // "LIMIT offset, count" syntax
        str_limit = " "+SQL_LIMIT+" "+int_offset+", "+int_limit;
        return this;
    }

    public Query distinct() {
        // Calling this more than once has no further effect, because the field is assigned rather
        // than appended.
        str_distinct = " "+SQL_DISTINCT;
        return this;
    }
}
