package com.milerel.kclientlibv40;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes a test project from its text sources in src/test/resources/projects: <P>.KPR from
 * src/main/assets-src/schema.sql and <P>.sql, <P>.KDB from <P>.KDB.sql (when there is one), and the
 * project's other files <P>.* (e.g. SAMPLE.png). Paths are relative to the module folder, where Maven
 * runs the tests.
 */
public class SampleProject {
    static final File SCHEMA = new File("src/main/assets-src/schema.sql");
    static final File SOURCES = new File("src/test/resources/projects");

    /**
     * Writes the project as an installed one (replacing what is there): folder/<P>.KPR, <P>.KDB and the
     * other files; for the program's data folder, folder is <dataFolder>/<P>. Returns folder.
     */
    public static File install(String code, File folder) throws Exception {
        folder.mkdirs();
        new File(folder, code + ".KPR").delete();
        new File(folder, code + ".KDB").delete();
        runSql(new File(folder, code + ".KPR"), SCHEMA, new File(SOURCES, code + ".sql"));
        File data = new File(SOURCES, code + ".KDB.sql");
        if (data.exists())
            runSql(new File(folder, code + ".KDB"), data);
        for (File f : otherFiles(code))
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return folder;
    }

    /**
     * Writes the project's archive kzp (for ToPDA): the files of install, as flat entries. Returns kzp.
     */
    public static File buildKzp(String code, File kzp) throws Exception {
        File folder = Files.createTempDirectory(code).toFile();
        install(code, folder);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kzp))) {
            for (File f : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
                f.delete();
            }
        }
        folder.delete();
        return kzp;
    }

    /** Runs the SQL files on the database db (made when missing), one statement per ';' at a line end. */
    public static void runSql(File db, File... sqlFiles) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
                Statement st = c.createStatement()) {
            for (File f : sqlFiles) {
                StringBuilder text = new StringBuilder();
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().startsWith("--"))
                        text.append(line).append('\n');
                }
                for (String sql : text.toString().split(";[ \t]*\n")) {
                    if (sql.trim().length() > 0)
                        st.executeUpdate(sql.trim());
                }
            }
        }
    }

    static File[] otherFiles(String code) {
        return SOURCES.listFiles((dir, name) -> name.startsWith(code + ".") && !name.endsWith(".sql"));
    }
}
