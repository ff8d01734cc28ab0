package rules;

/**
 * The kind of a filter rule: a plain rule, a message filter shown as a folder, or a group folder.
 */
public enum FilterType {DEFAULT, MESSAGE_FILTER, GROUP_FOLDER}
