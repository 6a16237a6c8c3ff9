/*
 * Plain record of a project's descriptive fields, its server connection settings and credentials,
 * and its working state such as query, status, token, counts and messages. It has no behaviour of
 * its own, and it holds the loaded data kind and a RenderState by reference.
 */
package com.milerel.kclientlibv40;

/**
 * data container class
 *
 */
public class ProjectInfo {
    String projectName;
    String projectPath;
    String projectNote;
    String projectOwner;
    String projectDate;
    String projectCode;
    String projectType;
    boolean locked;
    boolean printEnabled;
    boolean autoSave;
    String serverName;
    String serverPort;
    String userName;
    String password;
    String clientName;
    String buildId;
    boolean online;
    String query;
    String status;
    String token;
    boolean ready;
    String result;
    int count;
    int index;
    boolean active;
    String message;
    CDadosCarregados.DatabaseType loadedDataKind;
    String label;
    String sectionLabel;
    String sectionTitle;
    boolean verified;
    RenderState renderState;
}
