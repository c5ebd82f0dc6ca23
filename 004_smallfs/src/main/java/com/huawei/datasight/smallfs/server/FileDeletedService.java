/*
 * Reclaims space in big files that still hold small files deleted from the namespace. run first
 * clears the working directories, then preAppStart reads the delete log, deletes big files that
 * have no live small files, and writes every other big file with its live small-file metadata to a
 * SequenceFile. If that list is not empty and the controller is active, a map-only MapReduce job
 * copies each big file's live ranges into a new big file and logs CREATE edits for them.
 * postAppFinish then checkpoints those edits, clears the delete log, deletes the old big files and
 * renames the edit logs for the standby.
 */
package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.SmallFSException;
import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpointException;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpointService;
import com.huawei.datasight.smallfs.server.ha.FGCEditLogger;
import com.huawei.datasight.smallfs.server.ha.FGCOperation;
import com.huawei.datasight.smallfs.server.ha.FGCServiceState;
import com.huawei.datasight.smallfs.server.ha.FGCSessionDetail;
import com.huawei.datasight.smallfs.tools.FSHelper;
import com.huawei.datasight.smallfs.tools.MapReduceUtil;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.SequenceFile.Reader;
import org.apache.hadoop.io.SequenceFile.Writer;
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
import org.apache.hadoop.yarn.api.records.ApplicationId;

public class FileDeletedService extends Service {

	private static final Log LOG = LogFactory.getLog(FileDeletedService.class);

	/**
	 * Used both as the name of the work-list SequenceFile under the input directory and as the
	 * configuration key that carries its path to FileDeleteInputFormat.getSplits.
	 */
	private static final String DELETE_INPUT = "_delete_input_";
	
	/**
	 * Replication requested for the work-list SequenceFile through Writer.replication in
	 * writeToSeqFile.
	 */
	private static final short SEQFILE_REPLICATION = 10;
	
	private Configuration conf;
	private DistributedFileSystem fs;
	private ConfigUtil cu;
	private FGCNameSpace ns;

	/**
	 * Set once the job is submitted; finalizeService reports it to the listener through
	 * jobFinished and then resets it to null, so a job is reported once.
	 */
	private String currentJobID = null;
	
	public FileDeletedService(Configuration conf, DistributedFileSystem fs,FGCNameSpace ns) throws IOException {
		 setServiceState(ServiceState.INITIAL);
		this.conf = conf;
		this.cu = new ConfigUtil(this.conf);
		this.fs = fs;
		this.ns = ns;
	}

	/**
	 * Any exception on the main path runs finalizeService, marks the service FAILED and is
	 * rethrown wrapped in SmallFSException.
	 */
	public void run() throws SmallFSException {
		FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO,
				"FGCService", "delete service", getUgi().getUserName(), null,
				FileDeletedService.class.getSimpleName(), "init");
		setRunApp(false);
		String jobID = null;
		try {
			// Removes input and output left by an earlier run, so FileOutputFormat does not reject
			// the job at submit because the output path already exists.
			this.clear();
			// The start time in milliseconds serves as the running-job marker, as the prefix of
			// the mappers' edit-log file names and as a checkpoint key.
			String startTime = "" + System.currentTimeMillis();
			FGCServiceHelper.setRunnningJob(startTime);
			// pre-process
			this.preAppStart();
			/*
			 * Delete app is not run. Then don't need to start mapreduce job 
			 * to do post-process to delete big file.
			 */
			if(!isRunApp()){
				LOG.info("No need to run delete service...");
				this.setServiceState(ServiceState.SUCCESS);
				FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO,
						"FGCService", "delete service", getUgi().getUserName(), null,
						FileDeletedService.class.getSimpleName(), "success");
				// preAppStart has already handled every logged entry by deleting or skipping it,
				// so the log can be cleared without running a job.
				DeleteLogger.instance(conf,fs).clearHis();
				LOG.info("Cleaned delete history log.");
				FGCServiceHelper.resetRunnningJob();
				return ;
			}
			
			// The controller state is checked before and after the job; an early return skips
			// postAppFinish, so the delete log is not cleared.
			if(fgcController!=null && (fgcController.getControllerState() != FGCServiceState.ACTIVE) ){
				LOG.warn("Delete job incomplete as controller is not active");
				FGCServiceHelper.resetRunnningJob();
				return;
			}
			
			jobID = this.runDeleteMRJob(startTime);
			
			if(fgcController!=null && (fgcController.getControllerState() != FGCServiceState.ACTIVE) ){
				LOG.warn("Delete job incomplete as controller is not active");
				FGCServiceHelper.resetRunnningJob();
				return;
			}
			
			// post-process
			postAppFinish(jobID, startTime);
			
			FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO,
					"FGCService", "delete service", getUgi().getUserName(), null,
					FileDeletedService.class.getSimpleName(), "success");
			this.setServiceState(ServiceState.SUCCESS);
			// Runs after postAppFinish has read the SequenceFile, because clear deletes the input
			// directory that holds it.
			finalizeService();
		} catch (Exception e) {
			finalizeService();
			FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.ERROR,
					"FGCService", "delete service", getUgi().getUserName(), null,
					FileDeletedService.class.getSimpleName(), "failure");
			LOG.error(e);
			this.setServiceState(ServiceState.FAILED);
			throw new SmallFSException(e);
		}
		
	}


  private void finalizeService(){
       clear();
       ServiceJobListener serviceJobListener = getServiceJobListener();
		if (null != serviceJobListener && currentJobID != null) {
			serviceJobListener.jobFinished(currentJobID);
			currentJobID = null;
		}
        
  }

	/**
	 * Returns the submitted job ID, or null when preAppStart queued nothing, and blocks until the
	 * job ends.
	 */
	private String runDeleteMRJob(String startTime) throws IOException,
			ClassNotFoundException, InterruptedException {
		boolean isSuccess = true;
		String jobID = null;
		if (isRunApp()) {
		    this.setServiceState(ServiceState.STARTING);
			Job job = Job.getInstance(conf,ServiceTypesConstants.DELETE_DESC);
			job.setJarByClass(FileMergedService.class);
			job.setInputFormatClass(FileDeleteInputFormat.class);
			job.setMapperClass(FileDeleteMapper.class);
			
			// Don't need reduce
			job.setNumReduceTasks(0);
			// Don't allow speculative execution.
			job.setSpeculativeExecution(false);
			MapReduceUtil.addDependencyJars(job.getConfiguration(),
					SmallFSConfigKeys.class);

			FileInputFormat.addInputPath(job, inputPath());
			FileOutputFormat.setOutputPath(job, outputPath());
			// Read by FileDeleteMapper.setLogFileName to name each attempt's edit log; resume
			// expects the same key in its info map.
			job.getConfiguration().set("JOB_START_TIME", startTime);
			job.submit();
			LOG.info("Submit job: " + job.getJobName());
			this.setServiceState(ServiceState.RUNNING);
			jobID = job.getJobID().toString();
			// Replaces the start-time marker that run set with the real job ID.
			FGCServiceHelper.setRunnningJob(jobID);
			ServiceJobListener serviceJobListener = this
					.getServiceJobListener();
			if (null != serviceJobListener) {
				FGCSessionDetail detail = new FGCSessionDetail();
				detail.jobId = jobID;
				detail.jobName = ServiceTypesConstants.DELETE_DESC;
				detail.jobStartTime = startTime;
				serviceJobListener.jobSubmitted(detail);
			}
			currentJobID = jobID;
			// A false result marks the service FAILED and throws IOException, which run catches
			// and wraps.
			isSuccess = FGCServiceHelper.waitForJobSucess(jobID,
					conf, job);
			if (!isSuccess) {
				LOG.error("Job " + job.getJobName() + " finished with ailed");
				this.setServiceState(ServiceState.FAILED);
				throw new IOException("Delete Job is failed at merging new big file.");
			}

			LOG.info("Job " + job.getJobName() + " finished with success");
			this.setServiceState(ServiceState.SUCCESS);
		} else {
			this.setServiceState(ServiceState.SUCCESS);
			LOG.info("Don't need to remerge new big file!");
		}
		return jobID;
	}


	private Path inputPath() {
		return new Path(cu.getSFSRootDir(), "delete/input");
	}

	private Path outputPath() {
		return new Path(cu.getSFSRootDir(), "delete/output");
	}


	/**
	 * Deletes are recursive, and failures are only logged, so a leftover directory does not stop a
	 * run.
	 */
	private void clear() {
		try {
			this.fs.delete(this.inputPath(), true);
			LOG.info("Delete " + this.inputPath());
			this.fs.delete(this.outputPath(), true);
			LOG.info("Delete " + this.outputPath());
		} catch (IOException e) {
			LOG.error("Error deleting");
		}
	}
	
	/**
	 * The map is keyed by big-file path, so a big file listed twice in the delete log is queued
	 * once. For a path such as /r/t/p/big, the grandparent /r/t decides the table check.
	 */
	private void preAppStart() throws SmallFSException{
		Map<String, List<FileIndexMeta>> metaMap = new HashMap<String, List<FileIndexMeta>>();
		LOG.info("Start to scan the delete log to get big files to be process");
		try {
		    // Writing is closed before the reader is created, so the scan sees a complete log.
		    DeleteLogger.instance(conf,fs).closeWrite();
    		Iterator<String> it  = DeleteLogger.instance(conf,fs).createReader();
    		File f;
    		while(it!=null && it.hasNext()){
    			f = new File(it.next());
    			if(!this.fs.exists(new Path(f.getPath()))){
    				// Big file is already gone, nothing to do
    				continue;
    			}
  
    			File table = new File(this.ns.table(f.getParentFile().getParentFile().getPath()));
    			
    			// When the table path is missing, the big file is removed recursively without
    			// merging.
    			if(!table.exists()){
    				this.fs.delete(new Path(f.getPath()), true);
    			}else{
    				if(metaMap.get(f.getPath()) == null){
        				List<FileIndexMeta> metaList = this.ns.smallFileListOfBigFile(f.getPath());
        				// A big file with no live small files is deleted directly and never
        				// reaches the job.
        				if(metaList == null || metaList.size() == 0){
        					this.fs.delete(new Path(f.getPath()), false);// delete big file
        				}else{
        					metaMap.put(f.getPath(), metaList);
        					if (LOG.isDebugEnabled()) {
    							LOG.debug("Add file into list of to be processed: " + f.getPath());
    						}
        					// Set only when at least one big file is queued; run skips the job
        					// when it stays false.
        					this.setRunApp(true);
        				}
    				}
    			}
    		}
    		
    		LOG.info("End to scan the delete log to get big files to be process");
    		// Written even when the map is empty; the mapper and postAppFinish both read this
    		// file.
    		this.writeToSeqFile(metaMap);
    		LOG.info("Writed big file list to be processed into SequenceFile");
		}catch(IOException e){
			this.setServiceState(ServiceState.FAILED);
			throw new SmallFSException(e.toString());
		}
	}
	
	/**
	 * conf.set must happen before runDeleteMRJob calls Job.getInstance(conf), which copies the
	 * configuration, or getSplits would not find the path.
	 */
	private void writeToSeqFile(Map<String, List<FileIndexMeta>> metaMap) throws IOException{
		Path seqPath = new Path(this.inputPath(),DELETE_INPUT);
		this.conf.set(DELETE_INPUT, seqPath.toUri().getPath());
		try (Writer writer = SequenceFile.createWriter(this.conf, 
				Writer.file(seqPath), 
				Writer.keyClass(Text.class), 
				Writer.valueClass(FilesEntry.class),
				Writer.replication(SEQFILE_REPLICATION))){
			// Permissions are set after createWriter has created the file.
			this.fs.setPermission(seqPath, FSHelper.secureFilePermission());
			for (Iterator<Map.Entry<String, List<FileIndexMeta>>> it = metaMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, List<FileIndexMeta>> entry = it.next();
				writer.append(new Text(entry.getKey()), new FilesEntry(entry.getValue()));
				// A sync marker after each record lets every one-record split start at its own
				// record.
				writer.sync();
			}
			// hsync makes the whole list durable before the job reads it.
			writer.hsync();
		}
	}
	
	/**
	 * Also called by resume. The order is checkpoint, clear the delete log, delete the old big
	 * files, then rename the edit logs.
	 */
	private void postAppFinish(String jobID,String startTime) throws SmallFSException {
		LOG.info("Start to do post process for delete opration");
		try {
			this.setServiceState(ServiceState.WAITING);
			if(jobID != null){ 
				LOG.info("Start to do checkpoint for delete service");
				// Checkpoints are taken for the job ID that the mappers pass with each edit and
				// for the start time that prefixes their log file names.
				FGCCheckpointService.getInstance(this.conf,this.ns).doCheckpointing(jobID);
				FGCCheckpointService.getInstance(this.conf,this.ns).doCheckpointing(startTime);
				LOG.info("End to do checkpoint for delete service");
				FGCServiceHelper.resetRunnningJob();
			}
			
			DeleteLogger.instance(conf,fs).clearHis();
			LOG.info("Cleaned delete history log.");
			
			LOG.info("Start to delete old big file");
			// Old big files are taken from the SequenceFile, not from the delete log just cleared.
			Path srcFile = new Path(this.inputPath(),DELETE_INPUT);
			if(this.fs.exists(srcFile)){
				Text key = new Text();
				FilesEntry value = new FilesEntry();
				try(Reader seqReader = new SequenceFile.Reader(this.conf, Reader.file(srcFile))){
					while(seqReader.next(key, value)){
						// Non-recursive delete; a failure is logged and the loop goes on to the
						// next file.
						if(this.fs.delete(new Path(key.toString()), false)){
							LOG.info("Deleted big file: " + key.toString());
						}else{
							LOG.info("Failed to delete big file: " + key.toString());
						}
					}
				}
			}
			LOG.info("End to delete old big file");
			
			FSHelper.renameFilesExtension(startTime, FSHelper.getActiveEditlogExt(), this.fs, this.conf.get("fgc.editlogs.dir"));
			LOG.info("Renamed intermediate editlog for standby FGC checkpointing");
			
			// With a null job ID no checkpoint was taken, so only the start-time logs are renamed.
			if(jobID != null)
			{
				FSHelper.renameFilesExtension(jobID, FSHelper.getActiveEditlogExt(), this.fs, this.conf.get("fgc.editlogs.dir"));
				LOG.info("Renamed editlog for standby FGC checkpointing");
			}
		
			this.setServiceState(ServiceState.SUCCESS);
		} catch (IOException | FGCCheckpointException e) {
			this.setServiceState(ServiceState.FAILED);
			throw new SmallFSException(e);
		}
		LOG.info("End to do post process for delete opration");
	}
	
	/**
	 * Each call handles one big file and writes nothing to the context; its work is the new big
	 * file and the edit-log entries.
	 */
	public static class FileDeleteMapper extends 
		Mapper<Text, FilesEntry, Object, Object> {

		/**
		 * The file name is startTime + "." + attempt ID, for example "T.attempt_X_m_000000_0", so
		 * each attempt writes its own log.
		 */
		private void setLogFileName(Context context, FGCEditLogger editLogger)
		{
			Configuration configuration = context.getConfiguration();
			String startTime = configuration.get("JOB_START_TIME");
			String logFileName = startTime + "."
					+ context.getTaskAttemptID().toString();
			editLogger.setFileName(logFileName);
		}

		@Override
		protected void map(Text key, FilesEntry value, Context context)
				throws IOException, InterruptedException {
			FileSystem fs = FileSystem.get(context.getConfiguration());
			String jobID = context.getJobID().toString();
			String attemptJobID = context.getTaskAttemptID().getJobID()
					.toString();
			// For a job ID like job_1500_0007 the split gives "1500" and "0007", giving
			// application_1500_0007. Local-runner IDs contain "local" and skip this lookup.
			if (!attemptJobID.contains("local")) {
				String[] split = attemptJobID.split("_");
				ApplicationId appid = ApplicationId.newInstance(
						Long.parseLong(split[1]), Integer.parseInt(split[2]));
				String localDirs = context.getConfiguration().get(
						"yarn.nodemanager.local-dirs");

				String[] localDirList = localDirs.split(",");
				String localEditLogDir = null;
				// The first local dir that holds the application cache wins, and the edit-log dir
				// is the attempt's subdirectory there. If none matches, the key is left unset.
				for (int i = 0; i < localDirList.length; i++) {
					String appLocalPath = localDirList[i] + "/usercache/"
							+ context.getUser() + "/appcache/" + appid.toString();
					File localDir = new File(appLocalPath);
					if (localDir.exists()) {
						localEditLogDir = appLocalPath + "/"
								+ context.getTaskAttemptID();
						break;
					}
				}
				LOG.info("Local dir " + localEditLogDir);
				if (null != localEditLogDir) {
					context.getConfiguration().set("fgc.editlogs.local.dir",
							localEditLogDir);
				}
			}

			FGCEditLogger instance = FGCEditLogger.getInstance(context.getConfiguration(), fs);
			instance.clear(jobID);
			this.setLogFileName(context, instance);
			LOG.info("Clear subdirectory and files without extension jobID in local editlog directory");
			Path bigFilePath = new Path(key.toString());
			Path newBigFilePath = new Path(bigFilePath.getParent(), FSHelper.generateNewBigFileName(context));
			FSDataOutputStream out = null;
			FSDataInputStream in = null;
			LOG.info("Old big file: " + bigFilePath + " will megred to new big file: " + newBigFilePath);
			try{
				in = fs.open(bigFilePath);
				out = fs.create(newBigFilePath,true);
				// Offset in the new file where the next small file starts. Live files of 100 and
				// 50 bytes at old offsets 400 and 900 get new offsets 0 and 100.
				long start = 0L;
				for (FileIndexMeta meta : value.metas) {
					LOG.info("Merge " + meta.getFilePath() + " to new big file " + newBigFilePath+ ", start " + start+ " length " + meta.getLength());
					in.seek(meta.getOffset());
					IOUtils.copyBytes(in, out, meta.getLength(), false);
					// Records the small file's new location: new big-file path, same length,
					// offset start.
					instance.log(meta.getFilePath(), new FileIndexMeta(newBigFilePath.toUri().getPath(), meta.getLength(), start), FGCOperation.CREATE, jobID);
					context.progress();
					start = out.getPos();
				}
				// Data is flushed to the new big file before the edit log is synced, so logged
				// edits never point at unflushed bytes.
				out.hsync();
				instance.sync();
			}catch(RuntimeException re){
				LOG.error("Error in job;", re);
				throw re;
			}catch (Exception e)
			{
				LOG.error("Error in job", e);
				LOG.warn("There are some error data in the big file"+ newBigFilePath+". Wait the next time to Merge");
				throw new RuntimeException(e);
			}finally {
				IOUtils.closeStream(in);
				IOUtils.closeStream(out);
			}
			// The old big file still exists here, since postAppFinish deletes it only after the
			// job.
			FileStatus status = fs.getFileStatus(bigFilePath);
			fs.setOwner(newBigFilePath , status.getOwner(), status.getGroup());


		}
	}

	public static class FileDeleteInputFormat extends
		InputFormat<Text, FilesEntry> {

		@Override
		public List<InputSplit> getSplits(JobContext context)
				throws IOException, InterruptedException {
			// Reads the path that writeToSeqFile put into the configuration.
			Path srcFile = new Path(context.getConfiguration().get(
					DELETE_INPUT));
			Text key = new Text();
			FilesEntry value = new FilesEntry();
			List<InputSplit> splits = new ArrayList<InputSplit>();
			long start = 0;
			long end = 0;
			try (Reader seqReader = new SequenceFile.Reader(
					context.getConfiguration(), Reader.file(srcFile))) {
				// Each record becomes its own split. With records ending at positions 300 and 520,
				// the splits are 0 to 300 and 300 to 520, so each big file gets its own map task.
				while (seqReader.next(key, value)) {
					end = seqReader.getPosition();
					splits.add(new FileSplit(srcFile, start, end - start, null));
					if (LOG.isDebugEnabled()) {
						LOG.debug("Split file: " + srcFile.toUri().getPath() + ", start: " + start + ", end: " + end);
					}
					start = end;
				}
			}
			return splits;
		}

		@Override
		public RecordReader<Text, FilesEntry> createRecordReader(
				InputSplit split, TaskAttemptContext context)
				throws IOException, InterruptedException {
			return new SequenceFileRecordReader<Text, FilesEntry>();
		}
}

	/**
	 * Serialized as an int count followed by each FileIndexMeta; write needs a non-null list.
	 */
	public static class FilesEntry implements Writable {
		private List<FileIndexMeta> metas;

		public FilesEntry(List<FileIndexMeta> metas) {
			this.metas = metas;
		}

		/**
		 * Needed so SequenceFile and the record reader can build an instance before calling
		 * readFields.
		 */
		public FilesEntry() {

		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(this.metas.size());
			for (FileIndexMeta meta : this.metas) {
				meta.write(out);
			}
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			int size = in.readInt();
			// A new list replaces the old one, so a reused instance keeps no entries from earlier
			// records.
			this.metas = new ArrayList<FileIndexMeta>(size);
			for (int i = 0; i < size; i++) {
				FileIndexMeta meta = new FileIndexMeta();
				meta.readFields(in);
				this.metas.add(meta);
			}
		}
	}

	/**
	 * Re-runs only the post-processing for an existing job, taking the start time from the info
	 * map.
	 */
	@Override
	public void resume(String jobID, Map<String, Object> info)
			throws SmallFSException {
		this.postAppFinish(jobID, (String)info.get("JOB_START_TIME"));
		
	}
}
