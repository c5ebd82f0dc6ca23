package com.huawei.datasight.smallfs;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeys;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.shell.CommandFactory;
import org.apache.hadoop.fs.shell.FsCommand;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.ToolRunner;

/**
 * SFS shell extends FsShell to decorate the default filesystem
 */
public class SFSShell extends FsShell {
    private static final String HDFS_URI_PREFIX = "hdfs://";

    private static Configuration conf = new Configuration();

    private static Set<String> command = new HashSet<String>();

    private static void replaceScheme(Configuration config) {
        String originFs = config.get(CommonConfigurationKeys.FS_DEFAULT_NAME_KEY);

        // Replace the scheme
        if (originFs.startsWith(HDFS_URI_PREFIX)) {
            config.set(CommonConfigurationKeys.FS_DEFAULT_NAME_KEY,
                "sfs://" + originFs.substring(HDFS_URI_PREFIX.length()));
        }
    }

    /**
     * These are the commands the sfs shell accepts. An argument must match one of them exactly,
     * including the leading dash and letter case.
     */
    private static void initCommand() {
        command.add("-cat");
        command.add("-copyFromLocal");
        command.add("-copyToLocal");
        command.add("-count");
        command.add("-cp");
        command.add("-df");
        command.add("-du");
        command.add("-find");
        command.add("-get");
        command.add("-getmerge");
        command.add("-ls");
        command.add("-mkdir");
        command.add("-moveFromLocal");
        command.add("-mv");
        command.add("-put");
        command.add("-rm");
        command.add("-rmdir");
        command.add("-setrep");
        command.add("-stat");
        command.add("-tail");
        command.add("-test");
        command.add("-touchz");
        command.add("-checksum");
        command.add("-appendToFile");
        command.add("-chgrp");
        command.add("-chmod");
        command.add("-chown");
        command.add("-expunge");
        command.add("-help");
        command.add("-text");
        command.add("-trace");
        command.add("-truncate");
        command.add("-usage");
    }

    /**
     * For an unknown command this prints a notice and returns false. main then skips the run, and
     * res stays 0.
     */
    private static boolean checkValidForCommand(String arg) {
        if (!command.contains(arg)) {
            System.out.println("SmallFileSystem doesn't support " + arg);
            return false;
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        if (null == args || args.length == 0) {
            System.out.println("Usage: sfs dfs -usage");
            return;
        }
        FsShell shell = new SFSShell();
        int res = 0;
        // Replace the defaultFS as sfs scheme.
        replaceScheme(conf);
        conf.setQuietMode(false);
        shell.setConf(conf);

        try {
            initCommand();
            // The parser removes generic options such as -D, so toolArgs[0] is the shell command
            // to check. ToolRunner still receives the full args.
            GenericOptionsParser parser = new GenericOptionsParser(conf, args);
            String[] toolArgs = parser.getRemainingArgs();
            if (toolArgs.length > 0 && checkValidForCommand(toolArgs[0])) {
                res = ToolRunner.run(shell, args);
            }
        } finally {
            try {
                // close runs even when parsing or the command throws. A failure to close is only
                // printed.
                shell.close();
            } catch (IOException e) {
                System.out.println(e.toString());
            }
        }
        // Only a nonzero result ends the JVM through System.exit; on success main returns
        // normally.
        if (res != 0) {
            System.exit(res);
        }
    }

    /**
     * FsCommand's static registration adds the stock shell commands; the supported set in main is
     * what narrows them.
     */
    @Override
    protected void registerCommands(CommandFactory factory) {
        // register all FsCommand classes
        factory.registerCommands(FsCommand.class);
    }
}
