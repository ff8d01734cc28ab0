package model;

/**
 * The kind of value a rule column tests, which decides its editor.
 */
public enum ColumnType {TEXT, LONG_TEXT, ADDRESS, CHOICE, DATE, NUMBER}
