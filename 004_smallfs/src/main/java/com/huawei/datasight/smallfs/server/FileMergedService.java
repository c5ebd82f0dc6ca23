package com.huawei.datasight.smallfs.server;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.datasight.smallfs.SmallFSException;
import com.huawei.datasight.smallfs.SmallFSUnsupportException;
import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import org.apache.hadoop.io.BytesWritable;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpointException;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpointService;
import com.huawei.datasight.smallfs.server.ha.FGCEditLog;
import com.huawei.datasight.smallfs.server.ha.FGCEditLogException;
import com.huawei.datasight.smallfs.server.ha.FGCEditLogRemoteReader;
import com.huawei.datasight.smallfs.server.ha.FGCEditLogger;
import com.huawei.datasight.smallfs.server.ha.FGCOperation;
import com.huawei.datasight.smallfs.server.ha.FGCServiceState;
import com.huawei.datasight.smallfs.server.ha.FGCSessionDetail;
import com.huawei.datasight.smallfs.tools.FSHelper;
import com.huawei.datasight.smallfs.tools.MapReduceUtil;
import com.huawei.datasight.smallfs.tools.PathHelper;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.StopWatch;
import org.apache.hadoop.yarn.api.records.ApplicationId;

public class FileMergedService extends Service {

    /** debug logger */
    private static final Log LOG = LogFactory
            .getLog(FileMergedService.class);

    /** Configuration file for the MR application */
    private Configuration conf;

    /** file system where we contain the file to be merged. Assuming this is a HDFS Distributed file system. */
    private DistributedFileSystem fs;

    /** Configuration utility */
    private ConfigUtil cu;

    /** Name space of this client */
    private FGCNameSpace ns;

    /**
     * map input path created in HDFS. This is a sequence file, key is big file
     * name, value is the small file list under the big file
     */
    private static final String MERGE_INPUT = "_merge_input_";

    /**
     * Files are grouped by owner and group, therefore the delimiter is needed
     * to concatenate the owner and group as a string
     */
    private static final String OWNER_GROUP_SPLIT = "@@";

    /** mills corresponding to one second */
    private static final int MILLIS_UNIT = 1000;

    /** Replications for output sequenece file */
    private static final short SEQFILE_REPLICATION = (short) 10;

    /**
     * jobID to consist the stored key. jobID is generated after the main job is
     * submitted.
     */
    private static final String JOBID = "merge_job_id";

    @VisibleForTesting
    public DistributedFileSystem getFs() {
        return fs;
    }

    /** set FS */
    @VisibleForTesting
    public void setFs(DistributedFileSystem fs) {
        this.fs = fs;
    }

    /**
     * Constructor
     * 
     * @param conf
     * @param dfs
     * @param fns
     * @throws IOException
     */
    public FileMergedService(Configuration conf, DistributedFileSystem dfs,
            FGCNameSpace fns) throws IOException {
        super.setServiceState(ServiceState.INITIAL);
        this.conf = conf;
        this.cu = new ConfigUtil(conf);
        this.fs = dfs;
        this.ns = fns;
    }

    /** Current job ID used for FGC service */
    private String currentJobID = null;

    @Override
    public void run() throws SmallFSException {
        FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO, "FGCService",
                "merge service", getUgi().getUserName(), null,
                FileMergedService.class.getSimpleName(), "init");
        super.setRunApp(false);
        String jobID = null;
        try {
            // Every run starts by discarding leftover merge input, output and progress marks.
            clear();
            cleanMarks();
            String startTime = "" + System.currentTimeMillis();
            preAppStart(startTime);
            if (isRunApp()) {
                //check the controller state before starting job, if not active just return
                if (fgcController != null
                        && fgcController.getControllerState() != FGCServiceState.ACTIVE) {
                    LOG.warn("Merge job incomplete as controller is not active");
                    return;
                }           
                super.setServiceState(ServiceState.STARTING);
                jobID = runMergeMRJob(startTime);
                // Mark 1 is written once the merge job has succeeded, so an interrupted post
                // process can be resumed from the distributed delete.
                mark(1, null);
                //check the controller state before checkpointing, if not active just return
                if (fgcController != null
                        && fgcController.getControllerState() != FGCServiceState.ACTIVE) {
                    // This return skips finalizeService, so mark 1, the merge folders and
                    // currentJobID stay in place.
                    LOG.warn("Merge job incomplete as controller is not active");
                    return;
                }  
                postAppFinish(jobID, startTime);
                FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO, "FGCService",
                        "merge service", getUgi().getUserName(), null,
                        FileMergedService.class.getSimpleName(), "success");
                super.setServiceState(ServiceState.SUCCESS);
                finalizeService();
            } else {
                LOG.info("No file merged...");
                super.setServiceState(ServiceState.SUCCESS);
                FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO, "FGCService",
                        "merge service", getUgi().getUserName(), null,
                        FileMergedService.class.getSimpleName(), "success");
            }
        } catch (Exception e) {
            // On any failure the working folders and marks are removed and the listener is told,
            // before the state becomes FAILED.
            finalizeService();
            setServiceFailure(e);
            throw new SmallFSException(e);
        }
    }

    /**
     * Clears the working folders and marks and notifies the listener that the
     * current job has finished
     */
    private void finalizeService() {
        clear();
        cleanMarks();
        ServiceJobListener serviceJobListener = getServiceJobListener();
        // currentJobID is set only after a submit and is cleared here, so the listener hears
        // jobFinished at most once per submitted job.
        if (null != serviceJobListener && currentJobID != null) {
            serviceJobListener.jobFinished(currentJobID);
            currentJobID = null;
        }
    }

    /**
     * Path of input directory
     * 
     * @return input directory
     */
    private Path inputPath() {
        return new Path(cu.getSFSRootDir(), "merge/input");
    }

    /**
     * Path of output
     * 
     * @return output
     */
    private Path outputPath() {
        return new Path(cu.getSFSRootDir(), "merge/output");
    }

    /**
     * Set the service state and log the audit events on failure of service
     * 
     * @param e
     */
    private void setServiceFailure(Exception e) {
        FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.ERROR, "FGCService",
                "merge service", getUgi().getUserName(), null,
                FileMergedService.class.getSimpleName(), "failure");
        super.setServiceState(ServiceState.FAILED);
        LOG.error(e);
    }

    /**
     * The function submits the merge MR job and wait till the job completes
     * successfully
     * 
     * @param startTime
     *            job submission time
     */
    private String runMergeMRJob(final String startTime) throws IOException,
            InterruptedException, ClassNotFoundException {
        // Map-only job with speculative execution off. Each map attempt writes editlog entries to
        // a file named after its attempt, so a second attempt of one task would log the same small
        // files again.
        Job job = Job.getInstance(conf, ServiceTypesConstants.MERGE_DESC);

        job.setJarByClass(FileMergedService.class);
        job.setInputFormatClass(FileMergeInputFormat.class);
        job.setMapperClass(FileMergeMapper.class);
        //map-only job, no reducer
        job.setNumReduceTasks(0);
        //No speculative task executions
        job.setSpeculativeExecution(false);
        MapReduceUtil.addDependencyJars(job.getConfiguration(),
                SmallFSConfigKeys.class);
        //input path
        FileInputFormat.addInputPath(job, inputPath());
        //output path
        FileOutputFormat.setOutputPath(job, outputPath());
        LOG.info("Submit job: " + job.getJobName());
        //set job start time
        job.getConfiguration().set("JOB_START_TIME", startTime);
        job.submit();
        // get job id
        super.setServiceState(ServiceState.RUNNING);
        String jobID = job.getJobID().toString();
        // Recorded as the running job until postAppFinish has checkpointed its editlogs.
        FGCServiceHelper.setRunnningJob(jobID);
        //update the service job listener as new job is submitted
        ServiceJobListener serviceJobListener = getServiceJobListener();
        if (null != serviceJobListener) {
            FGCSessionDetail detail = new FGCSessionDetail();
            detail.jobId = jobID;
            detail.jobName = ServiceTypesConstants.MERGE_DESC;
            detail.jobStartTime = startTime;
            serviceJobListener.jobSubmitted(detail);
        }
        currentJobID = jobID;
        boolean isSuccess = FGCServiceHelper.waitForJobSucess(jobID, conf, job);
        if (isSuccess) {
            LOG.info("Job " + job.getJobName() + " finished with success");
        } else {
            LOG.error("Job " + job.getJobName() + " finished with failed");
            // Propagates to run(), which finalizes and sets the state to FAILED.
            throw new IOException("Merge Job is failed at merging big file.");
        }
        return jobID;
    }

    /**
     * Delete the input and output folders of the merge job
     */
    private void clear() {
        try {
            fs.delete(inputPath(), true);
            LOG.info("Delete " + inputPath());
            fs.delete(outputPath(), true);
            LOG.info("Delete " + outputPath());
        } catch (IOException e) {
            LOG.error("Error deleting");
        }
    }

    /**
     * Any pre-requisite operations for merging job is executed in this function
     * 
     * @param startTime
     * @throws IOException
     */
    private void preAppStart(final String startTime) throws IOException {
        SequenceFile.Writer iuputFile = null;
        try {
            Path seqPath = new Path(inputPath(), MERGE_INPUT);
            // Both input formats locate the sequence file through this key in the job
            // configuration.
            conf.set(MERGE_INPUT, seqPath.toUri().getPath());
            // Must be set before formMergeMRInput, whose MergeContext reads the start time from
            // conf to judge each file's age.
            conf.set("JOB_START_TIME", startTime);

            iuputFile = SequenceFile.createWriter(conf, SequenceFile.Writer.file(seqPath),
                    SequenceFile.Writer.keyClass(Text.class),
                    SequenceFile.Writer.valueClass(FilesList.class),
                    SequenceFile.Writer.replication(SEQFILE_REPLICATION));
            fs.setPermission(seqPath, FSHelper.secureFilePermission());
            LOG.info("create map input file: " + seqPath.toString());
            // Decides whether run() submits the merge job at all.
            setRunApp(formMergeMRInput(iuputFile));
            iuputFile.hsync();
        } finally {
            IOUtils.closeStream(iuputFile);
        }
    }

    /**
     * Function to create the sequence file input based on the files to be
     * merged. key contains the big file path and value contains the small
     * files.
     * 
     * @param iuputFile
     * @return true if number of files to be merged is greater zero else false
     * @throws IOException
     */
    private boolean formMergeMRInput(final SequenceFile.Writer iuputFile)
            throws IOException {
        final MergeContext mergeContext = new MergeContext(cu, conf);
        Stack<Path> dirStack = new Stack<Path>();
        // Check for the smallfs monitor path in configuration
        for (String smallFilePath : cu.getMonitorPath()) {
            // Monitor paths ending in .sfs are not walked, and .sfs subfolders are skipped while
            // listing, so big files written there are never merged again.
            if (!smallFilePath.endsWith(".sfs")) {
                dirStack.push(new Path(smallFilePath));
            }
        }
        LOG.info("Start to traverse the file list");
        while (!dirStack.empty()) {
            Path directoryToProcess = dirStack.pop();
            //check if path does not exist than just continue the operation
            if (!fs.exists(directoryToProcess)) {
                // A monitored or pushed folder that is gone is skipped, not treated as an error.
                LOG.warn("Folder " + directoryToProcess.toString()
                        + " does not exist.");
                continue;
            }
            //create input file
            createInputFile(mergeContext, dirStack, directoryToProcess);
            // clear() drops groups that never reached bigFileSize, so only full big files are
            // written and each holds files from a single directory. The mapper relies on this when
            // it places the big file beside the first small file.
            mergeContext.write(iuputFile);
            mergeContext.clear();
        }
        LOG.info("Finish to traverse the file list, " + mergeContext.getCount()
                + " files need to be merged");
        return mergeContext.hasMerge();
    }

    /** create input file to be used for merging */
    private void createInputFile(final MergeContext mergeContext,
            final Stack<Path> dirStack, final Path directoryToProcess)
                    throws IOException {
        RemoteIterator<FileStatus> itr = fs
                .listStatusIterator(directoryToProcess);
        // Once the limit is reached, the exception ends this directory's listing. Subdirectories
        // listed before that point are still pushed, and later directories stop at their first
        // file.
        try {
            while (itr.hasNext()) {
                FileStatus fstatus = itr.next();
                if (fstatus.isDirectory()
                        && !fstatus.getPath().getName().equals(".sfs")) {
                    dirStack.push(fstatus.getPath());
                } else if (fstatus.isFile()) {
                    mergeContext.addMergeFile(fstatus);
                }
            }
        } catch (ExceedMaxMergeFileCountException e) {
            // Stop adding files from this directory once the limit is reached
        }
    }

    /** operations need to be perfored after app is merged */
    private void postAppFinish(String jobID, String startTime) throws SmallFSException {
        super.setServiceState(ServiceState.WAITING);
        // Set again because resume reaches this method without run(). The distributed delete
        // mapper compares modification times against this value.
        conf.set("JOB_START_TIME", startTime);
        // The mark is read before any work, so a resumed call skips steps already done. Without a
        // mark folder, or with a name that is not a number, getMark falls back to 1 and all post
        // processing runs.
        int mark = getMark();
        String add = getMarkAdd(mark);
        // Checkpoint the active FGC fsimage   
        try (StopWatch sw = new StopWatch()) {
            LOG.info("Start to do post process for delete opration");
            sw.reset().start();           
            LOG.info("Start to do checkpoint for merge service");
            // The mapper names its editlog files after the job start time, so checkpointing and
            // the later rename cover both the job ID and the start time.
            FGCCheckpointService.getInstance(conf, ns).doCheckpointing(jobID);
            FGCCheckpointService.getInstance(conf, ns).doCheckpointing(startTime);
            LOG.info("End to do checkpoint for merge service");
            // reset the running job as merging is completed and the job has updated the FGC editlogs.
            FGCServiceHelper.resetRunnningJob();
            // start deleting the files
            switch (mark) {
            // This case has no break, so after the delete job finishes, control falls into case 2
            // and the editlogs are renamed. Here add was read from mark 1, which never holds text.
            // It is therefore null, and the wait in case 2 is skipped. A mark other than 1 or 2
            // skips both the delete and the rename.
            case 1:
                LOG.info("Start to distributed delete small files");
                runDistributedDelete(jobID, mark);
                LOG.info("End to distributed delete small files");
            // Entered directly when resuming after the delete job was submitted. In that case add
            // holds the job ID stored with mark 2. The editlogs are renamed whether or not that
            // job succeeded; small files it did not remove are left to a later cleanup cycle.
            case 2:
                if (null != add) {
                    LOG.info("Find exist distributed delete small files job "
                            + add + " in mark file, try to get its status");
                    if (!FGCServiceHelper.waitForJob(add, conf)) {
                        LOG.error("Distributed delete small files job " + jobID
                                + " error");
                        LOG.info("Distribute delete incomplete, some merged file cleared in next cleanup cycle");
                    } else {
                        LOG.info("Distributed delete small files job " + jobID
                                + " success");
                    }
                }
                /** rename editlog files for standby FGC while checkpointing */
                FSHelper.renameFilesExtension(startTime,
                        FSHelper.getActiveEditlogExt(), fs,
                        conf.get("fgc.editlogs.dir"));
                /** rename editlog files for standby FGC while checkpointing. */
                FSHelper.renameFilesExtension(jobID,
                        FSHelper.getActiveEditlogExt(), fs,
                        conf.get("fgc.editlogs.dir"));
                // Records that the rename finished; the finally block still removes the whole mark
                // folder, on success and on failure alike.
                mark(3, null);
                unmark(3);
                LOG.info("Renamed editlog for standby FGC checkpointing");
            }
            super.setServiceState(ServiceState.SUCCESS);
            LOG.info("End to do post process for delete opration, time spent: " +
                    sw.now(TimeUnit.SECONDS) + " seconds");
        } catch (IOException | InterruptedException | ClassNotFoundException | FGCCheckpointException e) {
            throw new SmallFSException(e);
        } finally {
            cleanMarks();
        }
    }

    /** Performs distriburted small file delete after rename */
    private void runDistributedDelete(String jobID, int mark) throws IOException,
    InterruptedException, ClassNotFoundException
    {
        // The merge job's folders are removed first because the output folder is reused, and
        // FileOutputFormat rejects a job whose output folder already exists.
        clear();
        fs.mkdirs(inputPath(), FSHelper.secureDirPermission());
        Path seqPath = new Path(inputPath(), MERGE_INPUT);
        conf.set(MERGE_INPUT, seqPath.toUri().getPath());
        conf.set(JOBID, jobID);

        LOG.info("Start create the small file delete mr job input file");
        createDistributedDeleteInput(jobID);
        LOG.info("End create the small file delete mr job input file");

        Job job = Job
                .getInstance(conf,
                        ServiceTypesConstants.MERGE_DELETE_DESC);
        job.setJarByClass(FileMergedService.class);
        job.setInputFormatClass(FileDitributedDeleteInputFormat.class);
        job.setMapperClass(FileDistributedDeleteMapper.class);
        job.setNumReduceTasks(0);
        MapReduceUtil.addDependencyJars(job.getConfiguration(),
                SmallFSConfigKeys.class);
        FileInputFormat.addInputPath(job, inputPath());
        FileOutputFormat.setOutputPath(job, outputPath());
        LOG.info("Submit job: " + job.getJobName());
        job.submit();
        String distDeletJobID = job.getJobID().toString();
        // Mark 2 with the delete job ID is written before mark 1 is removed, so a stop in between
        // still leaves a mark. getMark then picks the higher one, 2, and a resume waits on this
        // job instead of submitting another.
        mark(2, distDeletJobID);
        unmark(1);
        FGCServiceHelper.waitForJob(distDeletJobID, conf, job);
    }

    /** Performs creating the input for distributed deletion.  */
    private void createDistributedDeleteInput(String jobID) throws IOException
    {
        Path seqPath = new Path(conf.get(MERGE_INPUT));
        try (SequenceFile.Writer iuputFile = SequenceFile.createWriter(conf,
                SequenceFile.Writer.file(seqPath), SequenceFile.Writer.keyClass(Text.class),
                SequenceFile.Writer.valueClass(BytesWritable.class),
                SequenceFile.Writer.replication(SEQFILE_REPLICATION))) {
            fs.setPermission(seqPath, FSHelper.secureFilePermission());
            // The delete mapper uses only the key, a small file path; the value is a one-byte
            // placeholder.
            BytesWritable zero = new BytesWritable(new byte[]{0});
            FGCEditLogRemoteReader reader = new FGCEditLogRemoteReader(conf, jobID, !cu.isHAMode());
            FGCEditLog editlog = null;
            while((editlog = reader.readEditLogsFroEditFolder())!= null)
            {
                iuputFile.append(new Text(editlog.getSmallFilePath()), zero);
                // A sync marker after every record lets the delete input format cut splits at
                // record boundaries.
                iuputFile.sync();
            }
            // Editlogs read here are purged only in non-HA mode.
            if (!cu.isHAMode()) {
                reader.purgeAll();
            }
            iuputFile.hsync();
        } 
    }

    public static class ExceedMaxMergeFileCountException extends Exception {

        private static final long serialVersionUID = -6540855722889474612L;

    }

    /**
     * Context to store the information on the small files to be merged based on
     * the filtering
     * <ul>
     * <li>Max merge file count</li>
     * <li>Each big file size</li>
     * <li>generate new big file and add its meta info</li>
     * </ul>
     */
    public static class MergeContext {
        /**
         * map from owner. write together with the specific small files owned by
         * owner
         */
        private Map<String, List<String>> ownerGroupToFile = new HashMap<String, List<String>>();

        /** map from owner. write together with the size of small files owned by owner */
        private Map<String, Long> ownerGroupToFilesSize = new HashMap<String, Long>();

        /** new big meta file */
        private Map<String, FilesList> bigFileMetaMap = new HashMap<String, FilesList>();

        /** files not larger than this threshold can be merged */
        private final long sFileSizeThreshold;

        /** threshold of merge time */
        private final long mergeTimeThreshold;

        /** current time */
        private final long curTime;

        /** size of final merged big file */
        private final long bigFileSize;

        /**
         * max file count, controlled by configuration. Every time we only merge
         * certain number of files to control number of mappers
         */
        private final long maxMergeFileCount;

        /**
         * Count of total merged file added to the context.
         */
        private long count = 0;

        /** flag to show if we have merged files. */
        private boolean hasMerge = false;

        public MergeContext(ConfigUtil cu, Configuration conf) {
            this.sFileSizeThreshold = cu.getSFileSizeThreshold();
            // The threshold is configured in seconds.
            this.mergeTimeThreshold = cu.getMergeTimeThreshold() * MILLIS_UNIT;
            // Taken from conf, so JOB_START_TIME must be set before the context is built. With the
            // default 0, no file with a positive modification time passes the age test.
            this.curTime = Long.parseLong(conf.get(
                    "JOB_START_TIME", "0"));
            this.bigFileSize = cu.getMergedFileSize();
            this.maxMergeFileCount = cu.getMaxMergeFileCount();
        }

        /**
         * Add file to the context, the following conditions apply
         * <ol>
         * <li>Process file only if its size is not larger than the small file
         * threshold.</li>
         * <li>Process file only if it was last modified longer ago than the
         * merge time threshold.</li>
         * <li>Throw once the max number of files that can be merged is
         * reached.</li>
         * </ol>
         */
        public boolean addMergeFile(FileStatus fstatus) throws IOException,
        ExceedMaxMergeFileCountException {
            // count grows only when a big file is generated, so it counts files already assigned
            // to big files and may pass the limit. With a limit of 100 and count 98, a flushed
            // group of 5 gives 103. From then on every call throws.
            if (count >= maxMergeFileCount) {
                throw new ExceedMaxMergeFileCountException();
            }
            if (isAccepted(fstatus, sFileSizeThreshold, mergeTimeThreshold,
                    curTime)) {
                String ownerGroup = getOwnGroup(fstatus);
                // A null size marks an owner and group not yet seen in this directory. Its list is
                // created here, and its size is stored by addFileToList.
                Long size = ownerGroupToFilesSize.get(ownerGroup);
                if (size == null) {
                    ownerGroupToFile.put(ownerGroup, new ArrayList<String>());
                    size = 0L;
                }
                long postAdditionSize = size + fstatus.getLen();
                
                // Worked example with bigFileSize 128 and 100 already pending. A file of 20 just
                // joins the group. A file of 28 makes exactly 128, is included, and the group
                // becomes a big file. A file of 40 would make 140, so the pending 100 becomes a
                // big file without it, and the file starts a new group of 40.
                if (postAdditionSize < bigFileSize) {   
                    addFileToList(fstatus, ownerGroup, size);
                } else if (postAdditionSize == bigFileSize) {
                    addFileToList(fstatus, ownerGroup, size);
                    generateNewBigFile(ownerGroup);
                    size = 0L;
                    ownerGroupToFile.get(ownerGroup).clear();
                    ownerGroupToFilesSize.put(ownerGroup, size);
                    hasMerge = true;
                } else {
                    generateNewBigFile(ownerGroup);
                    size = 0L;
                    ownerGroupToFile.get(ownerGroup).clear();
                    ownerGroupToFilesSize.put(ownerGroup, size);
                    hasMerge = true;
                    addFileToList(fstatus, ownerGroup, size);
                }
                return true;
            }
            return false;
        }

        /**
         * Generate new file name which will hold the result of merge files and
         * record the small files belonging to it
         */
        private void generateNewBigFile(String ownerGroup) {
            List<String> smallFilePathList = ownerGroupToFile.get(ownerGroup);
            // The list may be empty, in which case no big file is generated
            if (smallFilePathList.size() > 0) {
                String bigFileName = FSHelper.generateNewFileName();
                bigFileMetaMap.put(bigFileName, new FilesList(smallFilePathList
                        .toArray(new String[0]), ownerGroup));
                // Files still pending in a group are not counted.
                count += smallFilePathList.size();
            }
        }

        /**
         * add small files to the list at the end. This list will be used as
         * input to the merge job.
         * 
         * @param fstatus
         * @param ownerGroup
         * @param size
         */
        private void addFileToList(final FileStatus fstatus,
                final String ownerGroup, final Long size) {
            ownerGroupToFile.get(ownerGroup).add(
                    fstatus.getPath().toUri().getPath());
            ownerGroupToFilesSize.put(ownerGroup, size + fstatus.getLen());
        }

        /**
         * we check whether the file can be merged by its size and the time it
         * has been exist in system
         */
        private boolean isAccepted(FileStatus fstatus, long sFileSizeThreshold,
                long mergeTimeThreshold, long curTime) {
            // Example with a merge time threshold of 600 seconds (600,000 ms): a file modified
            // 600,001 ms before the job start is accepted; one modified exactly 600,000 ms before
            // is not.
            return fstatus.getLen() <= sFileSizeThreshold
                    && (curTime - fstatus.getModificationTime()) > mergeTimeThreshold;
        }

        /** we use owner and group of the file as its identifier */
        private String getOwnGroup(FileStatus fstatus) {
            // The mapper splits on the same delimiter to set the big file's owner and group.
            return fstatus.getOwner() + OWNER_GROUP_SPLIT + fstatus.getGroup();
        }

        /** return total number of files to be merged */
        public long getCount() {
            return count;
        }

        /** return state of the context */
        public boolean hasMerge() {
            return hasMerge;
        }

        /**
         * write the merged file path, and the list of small files to be merged
         * to an input file
         */
        public void write(final SequenceFile.Writer seqWriter) throws IOException {
            for (Map.Entry<String, FilesList> entry : bigFileMetaMap.entrySet()) {
                String bigFile = entry.getKey();
                seqWriter.append(new Text(bigFile), entry.getValue());
                // The sync marker after each record lets the merge input format give every big
                // file its own split.
                seqWriter.sync();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Schedule merge file " + bigFile + ", contains "
                            + bigFileMetaMap.get(bigFile).getSmallFiles().length
                            + "files");
                }
            }
        }

        /** clear the context once the merge operation is completed */
        public void clear() {
            bigFileMetaMap.clear();
            ownerGroupToFile.clear();
            ownerGroupToFilesSize.clear();
        }
    }

    /**
     * In configuration SequenceFile is added to store information of the files
     * to be merged e.g.,
     * 
     * <pre>
     * Big file 1 : small file 1_1, small file 1_2, small file 1_3
     * Big file 2 : small file 2_1, small file 2_2, small file 2_3
     * Big file 3 : small file 3_1, small file 3_2, small file 3_3
     * </pre>
     * 
     * This class is to store such information
     */
    public static class FilesList implements Writable {
        /** ownerGroup for all the small files */
        private String ownerGroup;

        /** List of small file for one Big File Instance */
        private String[] smallFiles;

        public FilesList(String[] smallFiles, String ownerGroup) {
            this.smallFiles = Arrays.copyOf(smallFiles, smallFiles.length);
            this.ownerGroup = ownerGroup;
        }

        /** Return clone of small files */
        public String[] getSmallFiles() {
            return Arrays.copyOf(smallFiles, smallFiles.length);
        }

        /**
         * SequenceFileRecordReader creates values by reflection, which needs this no-argument
         * constructor.
         */
        public FilesList() {
        }

        @Override
        public void write(DataOutput out) throws IOException {
            // The field order (ownerGroup, count, then names) must match readFields.
            Text.writeString(out, this.ownerGroup);
            out.writeInt(this.smallFiles.length);
            for (String file : this.smallFiles) {
                Text.writeString(out, file);
            }
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            this.ownerGroup = Text.readString(in);
            int size = in.readInt();
            this.smallFiles = new String[size];
            for (int i = 0; i < size; i++) {
                this.smallFiles[i] = Text.readString(in);
            }
        }
    }

    /**
     * Resumes an incomplete operation by running the post processing of the
     * given job.
     *
     * @see #run()
     */
    @Override
    public void resume(String jobID, Map<String, Object> info)
            throws SmallFSException
    {
        // Only the post processing is redone, with the start time taken from the stored session
        // info.
        postAppFinish(jobID, (String) info.get("JOB_START_TIME"));
    }

    /** Mapper that merges the small files into one big file */
    public static class FileMergeMapper extends Mapper<Text, FilesList, Object, Object>  {
        /**
         * buffer size of 8KB used for reading the small files
         */
        private static final int BUFFER_SIZE = 8192;

        /** Perfoms the merge opertion */
        @Override
        protected void map(Text key, FilesList value, Context context)
                throws IOException, InterruptedException {
            //only HDFS is supported as default file system
            URI uri = FileSystem.getDefaultUri(context.getConfiguration());
            // Only an hdfs default file system is accepted; the cast to DistributedFileSystem
            // relies on this.
            if (uri.getScheme().equals("hdfs")) {
                DistributedFileSystem fs = (DistributedFileSystem) FileSystem.get(context.getConfiguration());
                String jobID = context.getJobID().toString();
                String jobIDFromTaskAttempt = context.getTaskAttemptID().getJobID().toString();
                // Get the editlog path from NM only if it is not local mode
                // local dir is defined by yarn.nodemanager.local-dirs, and per job
                // individual sub dir USER/appcache/APPID/TASKID will also be created
                // automatically
                if (!jobIDFromTaskAttempt.contains("local")) {
                    // A cluster job ID has the form job_<clusterTimestamp>_<sequence>, so parts 1
                    // and 2 rebuild the application ID. Local job IDs contain "local" and skip
                    // this block.
                    String[] split = jobIDFromTaskAttempt.split("_");
                    ApplicationId applicationId = ApplicationId.newInstance(
                            Long.parseLong(split[1]),
                            Integer.parseInt(split[2]));
                    String localDirs = context.getConfiguration().get(
                            "yarn.nodemanager.local-dirs");
                    String[] localDirsList = localDirs.split(",");
                    String localEditsLogDir = null;
                    // The first local dir holding this application's appcache is used. If none
                    // does, fgc.editlogs.local.dir is left unset.
                    for (int i = 0; i < localDirsList.length; i++) {
                        String appLocalPath = localDirsList[i] + "/usercache/"
                                + context.getUser() + "/appcache/"
                                + applicationId.toString();
                        File localDir = new File(appLocalPath);
                        if (localDir.exists()) {
                            localEditsLogDir = appLocalPath + "/"
                                    + context.getTaskAttemptID();
                            break;
                        }
                    }
                    LOG.info("Local dir " + localEditsLogDir);
                    if (localEditsLogDir != null) {
                        context.getConfiguration().set("fgc.editlogs.local.dir",
                                localEditsLogDir);
                    }
                }
                // Clear subdirectories and files that do not start with jobID
                FGCEditLogger.getInstance(context.getConfiguration(), fs)
                    .clear(jobID);
                LOG.info("Clear subdirectory and files without extension jobID in local editlog directory");
                // All small files of one entry come from the same directory, so the first one's
                // parent decides where the .sfs folder goes.
                Path parentPath = new Path(PathHelper.parent(value.smallFiles[0]), ".sfs");
                LOG.info("Big file parent path: " + parentPath.toUri().getPath());
                if (!fs.isDirectory(parentPath)) {
                    fs.mkdirs(parentPath, FSHelper.secureDirPermission());
                }
                Path bigFilePath = new Path(parentPath, FSHelper.generateNewBigFileName(context));
                LOG.info("Big file path: " + bigFilePath.toUri().getPath());
                FSDataOutputStream out = null;
                try {
                    // Overwrite is on, so an existing file at the generated path is replaced.
                    out = fs.create(bigFilePath, true);
                    runMerge(value, fs, bigFilePath.toUri().getPath(), out, context);
                    // The big file's data is synced before the editlog entries pointing into it.
                    out.hsync();
                    FGCEditLogger.getInstance(context.getConfiguration(), fs).sync();
                } catch (RuntimeException re) {
                    LOG.error("Error in job", re);
                    throw re;
                } catch (Exception e) {
                    LOG.error("Error in job", e);
                    throw new RuntimeException(e);
                } finally {
                    IOUtils.closeStream(out);
                }
                // The key was built as owner@@group in MergeContext, so the big file gets the same
                // owner and group as its small files.
                String[] og = value.ownerGroup.split(OWNER_GROUP_SPLIT);
                fs.setOwner(bigFilePath, og[0], og[1]);
            } else {
                LOG.error("SmallFS is dependent on hdfs, but only find " + uri);
                throw new SmallFSUnsupportException("SmallFS is dependent on hdfs, but only find " + uri);
            }
        }

        /**
         * Appends the content of each existing and closed small file to the big
         * file and logs a create entry with its offset and length in the
         * editlog.
         * 
         * @param value
         * @param fs
         * @param bigFilePath
         * @param out
         * @param context
         * @throws IOException
         * @throws FGCEditLogException
         */
        private void runMerge(final FilesList value, final DistributedFileSystem fs, String bigFilePath,
                final FSDataOutputStream out, final Context context)
                        throws IOException, FGCEditLogException {
            byte[] buffer = new byte[BUFFER_SIZE];
            long start = 0;
            String jobID = context.getJobID().toString();
            Configuration configuration = context.getConfiguration();
            FGCEditLogger editLogger = FGCEditLogger.getInstance(configuration, fs);
            for (String fileName : value.smallFiles) {
                Path p = new Path(fileName);
                //only files which exist and are closed are merged, others are
                //ignored
                if (fs.exists(p) && fs.isFileClosed(p)) {
                    // Missing or still-open files are skipped and do not advance start, so the
                    // logged offsets stay contiguous.
                    try (FSDataInputStream in = fs.open(p, BUFFER_SIZE)) {
                        for (int len = in.read(buffer); len >= 0; len = in
                                .read(buffer)) {
                            out.write(buffer, 0, len);
                        }
                    }
                    // Example: a 300-byte file followed by a 500-byte file are logged as offset 0
                    // length 300 and offset 300 length 500.
                    long end = out.getPos();
                    // Names the editlog <JOB_START_TIME>.<task attempt id> before each entry.
                    setLogFileName(context, editLogger);
                    editLogger.log(fileName, new FileIndexMeta(bigFilePath, end - start,
                            start), FGCOperation.CREATE, jobID);
                    context.progress();
                    LOG.info("Merge " + fileName + " to big file " + bigFilePath
                            + " start " + start + " length " + (end - start));
                    start = end;
                }
            }
        }

        /**
         * Sets the name of the log file, which will be like
         * &lt;job start time&gt;.&lt;task attempt id&gt;
         * 
         * @param context
         * @param editLogger
         */
        private void setLogFileName(Context context, FGCEditLogger editLogger) {
            Configuration configuration = context.getConfiguration();
            String startTime = configuration.get("JOB_START_TIME");
            String logFileName = startTime + "." + context.getTaskAttemptID().toString();
            editLogger.setFileName(logFileName);

        }

    }

    public static class FileDitributedDeleteInputFormat extends
    InputFormat<Text, BytesWritable> {

        @Override
        public List<InputSplit> getSplits(JobContext context)
                throws IOException, InterruptedException {
            Configuration conf = context.getConfiguration();
            // Each split holds deleteConcurrency records. Values below 1 become 1, and a setting
            // that is not a number keeps 50000.
            int deleteConcurrency = SmallFSConfigKeys.SMALLFS_DELETE_FILE_CONCURRENCY_DEFAULT;
            try{
                deleteConcurrency = conf.getInt("smallfs.file.delete.concurrency",
                        SmallFSConfigKeys.SMALLFS_DELETE_FILE_CONCURRENCY_DEFAULT);
                if(deleteConcurrency < 1){
                    deleteConcurrency = 1;
                }
            } catch(NumberFormatException e){
                LOG.error("Error setting smallfs.file.delete.concurrency resetting to default value");
            }
            Path srcFile = new Path(conf.get(MERGE_INPUT));
            Text key = new Text();
            BytesWritable value = new BytesWritable();
            List<InputSplit> splits = new ArrayList<InputSplit>();
            long start = 0;
            int index = 0;
            long end;
            try (SequenceFile.Reader seqReader = new SequenceFile.Reader(
                    context.getConfiguration(),
                    SequenceFile.Reader.file(srcFile))) {
                while (seqReader.next(key, value)) {
                    // Example: 120,000 records with 50,000 per split give splits of 50,000, 50,000
                    // and 20,000 records. An empty file gives no splits.
                    if(++index >= deleteConcurrency){
                        // Boundaries are reader positions right after a record. The writer placed
                        // a sync marker after each record, which SequenceFileRecordReader uses to
                        // align split starts.
                        end = seqReader.getPosition();
                        index = 0;
                        splits.add(new FileSplit(srcFile, start,
                                end - start, null));
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Split file: " + srcFile.toUri().getPath()
                                    + ", start: " + start + ", end: " + end);
                        }
                        end = seqReader.getPosition();
                        start = end;
                    }
                }
                // The remaining records, fewer than deleteConcurrency, form the last split.
                if(index > 0){
                    splits.add(new FileSplit(srcFile, start,
                            seqReader.getPosition() -start, null));
                }
            }
            return splits;
        }

        @Override
        public RecordReader<Text, BytesWritable> createRecordReader(
                InputSplit split, TaskAttemptContext context)
                        throws IOException, InterruptedException {
            return new SequenceFileRecordReader<Text, BytesWritable>();
        }

    }

    /**
    * Distributed small file delete after rename mapper implementation
    *
    */
    public static class FileDistributedDeleteMapper extends
    Mapper<Text, BytesWritable, Object, Object> {

        private final static Log MAP_LOG = LogFactory.getLog(FileDistributedDeleteMapper.class);

        private FileSystem fs;

        @Override
        protected void setup(Context context) throws IOException,
        InterruptedException {
            super.setup(context);
            fs = FileSystem.get(context.getConfiguration());
        }

        @Override
        protected void map(Text key, BytesWritable value,
                Context context) throws IOException, InterruptedException
                {
            Path p = new Path(key.toString());
            try {
                /**
                 * Before deleting need to check modification time.
                 */
                FileStatus stat = fs.getFileStatus(p);
                // Only files last modified before the merge job started are deleted, so a small
                // file rewritten since then survives. Without JOB_START_TIME the limit is 0 and
                // nothing is deleted.
                if (stat != null && stat.getModificationTime() < context.getConfiguration().getLong("JOB_START_TIME", 0) &&
                        fs.delete(p, false)){
                    MAP_LOG.info("Deleted old small file: " + key.toString());
                }
            } catch (FileNotFoundException e) {
                // A file already removed, for example on a rerun, is only logged.
                MAP_LOG.info("File not found in hdfs: " + p.toString());
            }
                }

    }
    /**
    * Format and type of InputFormat of Big file
    */
    public static class FileMergeInputFormat extends
    InputFormat<Text, FilesList>  {

        @Override
        public List<InputSplit> getSplits(JobContext context)
                throws IOException, InterruptedException {
            Path srcFile = new Path(context.getConfiguration().get(MERGE_INPUT));
            Text key = new Text();
            FilesList value = new FilesList();
            List<InputSplit> splits = new ArrayList<InputSplit>();
            long start = 0;
            long end;
            try (SequenceFile.Reader seqFileReader = new SequenceFile.Reader(context.getConfiguration(),
                    SequenceFile.Reader.file(srcFile))) {
                // One split per record, so each big file is written by its own map task.
                while (seqFileReader.next(key, value)) {
                    end = seqFileReader.getPosition();
                    splits.add(new FileSplit(srcFile, start, end - start, null));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Split file: " + srcFile.toUri().getPath()
                                + ", start: " + start + ", end: " + end);
                    }
                    start = end;
                }
            }
            return splits;
        }

        @Override
        public RecordReader<Text, FilesList> createRecordReader(
                InputSplit split, TaskAttemptContext context)
                        throws IOException, InterruptedException {
            return new SequenceFileRecordReader<Text, FilesList>();
        }

    }
    /**
    * Folder holding the progress marks of the post processing: mark 1 means
    * the merge job finished, mark 2 means the distributed delete job was
    * submitted (its job ID is stored in the mark file), mark 3 means the
    * editlogs were renamed.
    */
    private Path markPath() {
        return new Path(cu.getSFSRootDir(), "merge/mark");
    }

    /**
     * Failures are only logged, so marks are kept on a best-effort basis. A mark's number is its
     * file name, and any additional info is stored as UTF inside the file.
     */
    private void mark(int mark, String add) {
        try {
            if (!fs.exists(markPath())) {
                fs.mkdirs(markPath());
            }
            if (add == null) {
                fs.create(new Path(markPath() + "/" + mark)).close();
            } else {
                FSDataOutputStream out = null;
                try {
                    out = fs.create(new Path(markPath() + "/"
                            + mark));
                    out.writeUTF(add);
                    out.hsync();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            String msg = "Failed to mark " + mark;
            if (null != add) {
                msg += " with additional info " + add;
            }
            LOG.warn(msg);
        }
    }

    private void unmark(int mark) {
        try {
            if (!fs.exists(markPath())) {
                return;
            }
            fs.delete(new Path(markPath() + "/" + mark), false);
        } catch (IOException e) {
            LOG.warn("Failed to unmark "
                    + new Path(markPath() + "/" + mark).toString());
        }
    }

    private void cleanMarks() {
        try {
            fs.delete(markPath(), true);
        } catch (IOException e) {
            LOG.warn("Failed to delete " + markPath().toString());
        }
    }

    private int getMark() {
        try {
            FileStatus[] stats = fs.listStatus(markPath());
            if (stats == null || stats.length == 0) {
                return 1;
            }
            // FileStatus sorts by path, so the last entry is the highest mark; single-digit names
            // sort in the same order as their numbers. A missing folder or a name that is not a
            // number yields 1.
            Arrays.sort(stats);
            return Integer
                    .parseInt(stats[stats.length - 1].getPath().getName());
        } catch (IllegalArgumentException | IOException e) {
            return 1;
        }
    }
    /**
     * Reads the additional info stored in the given mark file, or null if
     * there is none.
     */
    private String  getMarkAdd(int mark) {
        FSDataInputStream in = null;
        try {
            in = fs.open(new Path(markPath() + "/" + mark));
            // A mark created without additional info is empty, so readUTF fails and null is
            // returned.
            return in.readUTF();
        } catch (IllegalArgumentException | IOException e) {
            return null;
        } finally {
            IOUtils.closeStream(in);
        }
    }
}
