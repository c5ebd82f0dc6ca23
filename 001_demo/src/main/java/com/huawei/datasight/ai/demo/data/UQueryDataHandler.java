/*
 * Runs SQL queries against a remote query service over REST and turns the results into car records
 * for a map view, a per-car table and a per-junction list. Each public fetch gets an auth token,
 * builds a query with escaped values, submits it as a job to the configured queue, polls the job
 * status until it ends, then reads the result page by page and parses each page with fastjson. The
 * token comes from configuration, from the shared AppCtx, or from a fresh IAM request that is then
 * cached in AppCtx. Every HTTP step builds its own JAX-RS client with a default TLS context and
 * closes it in finally. Fetched data may also be saved as JSON files under ../jsonData.
 */
package com.huawei.datasight.ai.demo.data;

import com.alibaba.fastjson.JSON;
import com.huawei.datasight.ai.demo.AppCtx;
import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.data.token.Auth;
import com.huawei.datasight.ai.demo.data.token.Domain;
import com.huawei.datasight.ai.demo.data.token.Identity;
import com.huawei.datasight.ai.demo.data.token.Password;
import com.huawei.datasight.ai.demo.data.token.Project;
import com.huawei.datasight.ai.demo.data.token.Scope;
import com.huawei.datasight.ai.demo.data.token.Token;
import com.huawei.datasight.ai.demo.data.token.User;
import com.huawei.datasight.ai.demo.data.uquery.CarResultSet;
import com.huawei.datasight.ai.demo.data.uquery.DataType;
import com.huawei.datasight.ai.demo.data.uquery.JobStatusResponse;
import com.huawei.datasight.ai.demo.data.uquery.Queue;
import com.huawei.datasight.ai.demo.data.uquery.QueueResponse;
import com.huawei.datasight.ai.demo.data.uquery.SubmitJobRequest;
import com.huawei.datasight.ai.demo.data.uquery.SubmitQueryResponse;
import com.huawei.datasight.ai.demo.model.ServiceToken;
import com.huawei.datasight.ai.demo.model.UQueryCar;
import com.huawei.datasight.ai.demo.model.UQueryData;
import com.huawei.datasight.ai.demo.util.Util;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UQueryDataHandler contains different methods to fetch the data from the UQuery server.
 */

public class UQueryDataHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UQueryDataHandler.class);
    //TODO Makes the follow properties as final
    public static String USER = "uquery.user";
    /**
     * These constants are configuration keys passed to appConf.get, not the values themselves; the
     * value under URL is the base that url() prefixes with no separator added, so it must already
     * end the way the relative paths expect.
     */
    public static String DOMAIN = "uquery.domain";
    public static String PASS = "uquery.pass";
    public static String PROJECT_ID = "uquery.project.id";
    public static String IAM = "uquery.iam.url";
    public static String URL = "uquery.url";
    public static String TRUST_STORE = "uquery.trust.store";
    /**
     * Declared before the fields below because Java runs field initializers in textual order, and
     * those initializers read from appConf.
     */
    public AppConf appConf = AppConf.instance();

    // Queue to which the jobs are submitted.
    private String queueId = appConf.get("uquery.queue.id");
    // Configured token, set in initServiceToken.
    private String serviceToken;
    /**
     * Read once per instance; writeJsonFile consults it on every save.
     */
    private boolean writeDataJsonFile = appConf.getBool("uquery.write.data.json.file");

    /**
     * Construction makes no network call; it only picks up a token from configuration, if one is
     * set.
     */
    public UQueryDataHandler(){
        LOG.info("uquery.write.data.json.file={}", writeDataJsonFile);
        initServiceToken();
    }

    private void initServiceToken() {
        String configuredToken = appConf.get("uquery.service.token");
        // A missing, empty or whitespace-only value leaves serviceToken null, so getServiceToken
        // falls back to the shared context and then to IAM.
        if(configuredToken !=null && configuredToken.trim().length() !=0){
            this.serviceToken=configuredToken.trim();
        }
    }

    /**
     * Get the cars data for map.
     */
    public List<UQueryCar> getMapData(String startDate, String endDate){
        String serviceToken = getServiceToken();
        // Without a token no job is submitted and the caller gets an empty list.
        if(serviceToken ==null) {
            LOG.error("failed to get the token from IAM server {}.",appConf.get(IAM));
            return new ArrayList<>();
        }
        // 1. Create the uquery sql
        String query = getMapQuery(startDate, endDate);
        // 2. Create the job
        SubmitJobRequest jobRequest = new SubmitJobRequest("hcc_union",query,"ucc demo",new ArrayList<>());
        // 3. Execute the job and get the list of cars data.
        List<UQueryCar> mapData = executeLogAndGetData(serviceToken, jobRequest,DataType.MAP);

        //---- write json file
        UQueryData tempData = new UQueryData();
        // The random UUID in the name gives each call its own file instead of overwriting the
        // previous one; writeJsonFile still decides whether anything is written.
        tempData.setMapData(mapData);
        writeJsonFile(tempData,"mapData-"+UUID.randomUUID().toString());
        //-------------
        return mapData;
    }

    /**
     * Get the cars data for map table.
     */
    public List<UQueryCar> getTableData(String startDate, String endDate, String carNumber){
        // The token is used as returned, so a null here reaches the server as the X-Auth-Token
        // header value.
        String serviceToken = getServiceToken();

        // 1. Create the uquery sql
        String query = getCarMapQuery(startDate, endDate, carNumber);
        // 2. Create the job
        SubmitJobRequest jobRequest = new SubmitJobRequest("hcc_union",query,"ucc demo",new ArrayList<>());
        // 3. Execute the job and get the list of cars data.
        List<UQueryCar> tableData = executeLogAndGetData(serviceToken, jobRequest, DataType.CAR_MAP);


        //---- write json file
        UQueryData tempData = new UQueryData();
        tempData.setTableData(tableData);
        writeJsonFile(tempData,"tableData-"+UUID.randomUUID().toString());
        //-------------


        return tableData;
    }

    /**
     * Get the cars which passed the given junction.
     * @param monitId  junction id
     */
    public UQueryData getAllCars(String startDate, String endDate, String monitId){
        // The result starts with only the date range set, so a token failure returns it with no
        // junction data.
        UQueryData uQueryData = new UQueryData(startDate, endDate);
        String serviceToken = getServiceToken();
        if(serviceToken ==null) {
            LOG.error("failed to get service token from IAM server {}", appConf.get(IAM));
            return uQueryData;
        }

        // 1. Create the uquery sql
        String query = getJunctionQuery(startDate, endDate, monitId);

        // 2. Create the job
        SubmitJobRequest jobRequest = new SubmitJobRequest("hcc_union",query,"ucc demo",new ArrayList<>());

        // 3. Execute the job and get the list of cars data.
        List<UQueryCar> junctionDetailData = executeLogAndGetData(serviceToken, jobRequest, DataType.JUNCTION_DETAIL);
        uQueryData.setJunctionDetailData(junctionDetailData);

        // write in json file
        writeJsonFile(uQueryData,monitId);

        return uQueryData;
    }

    /**
     * Wraps executeAndGetData only to log the row count; the list it gets is never null, since
     * every path there returns a list.
     */
    private List<UQueryCar> executeLogAndGetData(String serviceToken, SubmitJobRequest jobRequest, DataType dataType) {
        List<UQueryCar> junctionDetailData = executeAndGetData(serviceToken, jobRequest,dataType);
        LOG.info("Total records ={}", junctionDetailData.size());
        return junctionDetailData;
    }

    /**
     * This will first submit a job to uquery server and then keep waiting
     * for a the job to finish, if job finished its fetch the data.
     * @param jobRequest job to be executed
     */
    private List<UQueryCar> executeAndGetData(String serviceToken, SubmitJobRequest jobRequest, DataType dataType) {
        // Every failure path returns this empty list, so callers see failure and a query with no
        // rows the same way; only the log tells them apart.
        List<UQueryCar> result = new ArrayList<>();

        // Submit a job to uquery server
        String jobId = submitJob(serviceToken, queueId, jobRequest);
        // A null id means the server did not report success or the submit request threw.
        if(jobId==null){
            return result;
        }
        // Wait for a job to finish
        JobStatusResponse statusResponse = waitForJobCompletion(serviceToken, jobId);
        // Null means polling threw or the job did not end in time. Otherwise the response always
        // carries a terminal status.
        if(statusResponse ==null){
            LOG.error("Error while getting the job status for job {}", jobId);
            return result;
        }

        // if job is finished, fetches the data..
        if(statusResponse.getStatus().equals("FINISHED")) {
            // The result count from the final status decides how many pages getAllData requests.
            return getAllData(serviceToken, jobId, statusResponse.getResultCount(), dataType);

        }
        // Reached when the terminal status is FAILED or CANCELLED.
        LOG.error("Submitted job {} failed at uquery server.", jobId);

        return result;
    }

    // Escapes a value so that it stays inside a quoted SQL string literal.
    private static String escapeSql(String value) {
        // Null is returned as is; StringBuffer.append then writes the text null into the query.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again. Example: a'b\c becomes a'b\\c, then a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Counts car records per kakouID between the two inclusive time bounds, giving one row per
     * kakouID.
     */
    private String getMapQuery(String startDate, String endDate) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("select count(carNumber) as nums, kakouID from hcc_union.kakou where time >= '");
        buffer.append(escapeSql(startDate));
        buffer.append("' and time <= '");
        buffer.append(escapeSql(endDate));
        buffer.append("' group by kakouID");
        String query = buffer.toString();
        // The query goes both to standard output and to the log.
        System.out.println("Map data query="+query);
        LOG.info("Map data query={}", query);
        return query;
    }

    /**
     * Lists the time and kakouID of every record for one carNumber, ordered by time, which traces
     * that car's path.
     */
    private String getCarMapQuery(String startDate, String endDate, String carNumber) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("select time, kakouID from hcc_union.kakou where time >= '");
        buffer.append(escapeSql(startDate));
        buffer.append("' and time <= '");
        buffer.append(escapeSql(endDate));
        buffer.append("'");
        buffer.append(" and carNumber = '");
        buffer.append(escapeSql(carNumber));
        buffer.append("' order by time");
        String query = buffer.toString();
        System.out.println("Table data query="+query);
        LOG.info("Table data query={}", query);
        return query;
    }

    private String getJunctionQuery(String startDate, String endDate, String monitId) {
        StringBuffer buffer = new StringBuffer();
        // Lists the carNumber and time of records at one kakouID, ordered by time.
        buffer.append("select time, carNumber from hcc_union.kakou where time >= '");
        buffer.append(escapeSql(startDate));
        buffer.append("' and time <= '");
        buffer.append(escapeSql(endDate));
        buffer.append("'");
        buffer.append(" and kakouID = '");
        buffer.append(escapeSql(monitId));
        // TODO this limit should be removed.
        buffer.append("' order by time limit 10");
        String query = buffer.toString();
        System.out.println("Junction detail query="+query);
        LOG.info("Junction detail query={}", query);
        return query;
    }




    /**
     * Rows gathered before an exception are still returned, so a failure partway through gives a
     * partial list.
     */
    private List<UQueryCar> getAllData(String serviceToken, String jobId, int totalRecord, DataType dataType) {

        Client client = null;
        List<UQueryCar> rows = new ArrayList<>();
        try {
            client = getClientBuilder()
                    .withConfig(new ClientConfig()).register(UQueryDataHandler.class).build();

            // Fetch the result in pages of 100 records.
            int pageCount = (totalRecord / 100)+1;
            // Pages are numbered from 1, and one page is always added. Example: 250 records gives
            // 250/100 + 1 = 3 pages; 200 records also gives 3, the last one empty; 0 records gives
            // 1 page.
            for (int i = 1; i <=pageCount ; i++) {
                // Uses the same configured queue that submitJob posted to, together with the job
                // id.
                WebTarget webTarget = client.target(url("queues/" + queueId + "/jobs/" + jobId+"?page-size=100&current-page="+i));
                Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("X-Auth-Token",serviceToken);

                Response response = invocationBuilder.get();
                String responseJson = response.readEntity(String.class);
                CarResultSet rs = JSON.parseObject(responseJson, CarResultSet.class);
                // The data type picks how each page's rows are mapped into UQueryCar objects.
                rows.addAll(rs.getCarData(dataType));

            }
            return rows;
       } catch (Exception e) {
             LOG.error("Error while reading the data", e);
         } finally {
            client.close();
        }
        return rows;
    }

    /**
     * This will wait the job to finish i.e. after job is submitted, keep checking the job status after intervals until a job is not finished.
     * @return job status data, or null if polling threw or the job has not ended after 300 polls
     *         (about ten minutes).
     */
    private JobStatusResponse waitForJobCompletion(String serviceToken, String jobId) {
        Client client = null;
        try {
            // One client serves every poll, so the close in finally releases it.
            client = getClientBuilder().withConfig(new ClientConfig()).register(UQueryDataHandler.class).build();
            // 300 polls with a 2000 ms sleep after each non-terminal status wait about 600 seconds
            // at most.
            for (int poll = 0; poll < 300; poll++) {
                WebTarget webTarget = client.target(url("jobs/" + jobId + "/status"));
                Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("X-Auth-Token",serviceToken);

                Response response = invocationBuilder.get();
                String responseJson = response.readEntity(String.class);
                JobStatusResponse statusResponse = JSON.parseObject(responseJson, JobStatusResponse.class);
                // A response without a status makes the equals calls below throw, and the catch
                // turns that into a null result.
                String status = statusResponse.getStatus();
                System.out.println(status);
                LOG.info("Job Id {}, status {}", jobId, status);

                // Only these three states end polling. Any other status is polled again after the
                // sleep below, up to 300 polls.
                if(status.equals("FINISHED") || status.equals("FAILED") || status.equals("CANCELLED") ){
                    return statusResponse;
                }
                // An interrupt during the sleep is caught by the catch below and also ends in
                // null.
                Thread.sleep(2000);
            }

        } catch (Exception e){
            LOG.error("Error while checking job status", e);
        } finally {
            client.close();
        }
        return null;
    }

    /**
     * The queueId parameter shadows the field; its caller passes the field.
     */
    private String submitJob(String serviceToken, String queueId, SubmitJobRequest jobRequest) {

        Client client = null;
        String jobId = null;
        try {
            client = getClientBuilder().withConfig(new ClientConfig()).register(UQueryDataHandler.class).build();
            WebTarget webTarget = client.target(url("queues/" + queueId + "/jobs/submit-job"));
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("X-Auth-Token",serviceToken);
            // The request is serialized with fastjson and posted as the JSON body.
            String jsonString = JSON.toJSONString(jobRequest);
            Response response = invocationBuilder.post(Entity.json(jsonString));
            String responseJson = response.readEntity(String.class);
            SubmitQueryResponse submitResponse = JSON.parseObject(responseJson, SubmitQueryResponse.class);
            // Success is compared as the string true; any other value, null included, leaves jobId
            // null.
            if(!"true".equals(submitResponse.getIsSuccess())){
                return jobId;
            }
            jobId = submitResponse.getJobId();
            return jobId;

        } catch (Exception e) {
           LOG.error("Failed to submit the job", e);

        } finally {
            client.close();
        }
        return jobId;
    }



    /**
     * Plain concatenation: base plus relative path, for example base + "jobs/" + id + "/status".
     */
    private String url(String urlPortion) {
        return appConf.get(URL) + urlPortion;
    }

    /**
     * Prints each queue as name:id to standard output; these are the ids that uquery.queue.id
     * refers to.
     */
    public void printAllQues() {
        String serviceToken = getServiceToken();
        Client client = null;
        try {
            client = getClientBuilder().withConfig(new ClientConfig()).register(UQueryDataHandler.class).build();
            WebTarget webTarget = client.target(url("queues"));
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("X-Auth-Token",serviceToken);

            Response response = invocationBuilder.get();
            String responseJson = response.readEntity(String.class);
            QueueResponse queueResponse = JSON.parseObject(responseJson, QueueResponse.class);
            List<Queue> queues = queueResponse.getQueues();
            for(Queue queue :queues){
                System.out.println(queue.getQueueName()+":"+queue.getQueueId());
            }


        } catch (Exception e){
            LOG.error("Failed to get the queue id", e);

        } finally {
            client.close();
        }
    }

    /**
     * Precedence: the configured token, then the token held in AppCtx, then a new one from IAM. A
     * generated token is stored in AppCtx, so later handlers reuse it.
     */
    public String getServiceToken() {
        if (serviceToken != null) {
            return serviceToken;
        }
        String token = AppCtx.get().serviceToken.getToken();
        if (token == null) {
            // If generation fails, a ServiceToken holding null is stored and null is returned, so
            // the next call tries IAM again.
            String generatedToken = generateToken();
            AppCtx.get().serviceToken = new ServiceToken(generatedToken);
        }
        return AppCtx.get().serviceToken.getToken();
    }

    /**
     * Gets a token from the IAM server.
     */

    public String generateToken() {
        // Posts the password credentials to the IAM url and reads the token from the
        // x-subject-token response header, not from the body.
        Client client = null;
        try {
            String requestBody = tokenRquestBody();
            client = getClientBuilder().withConfig(new ClientConfig()).register(UQueryDataHandler.class).build();
            WebTarget webTarget = client.target(appConf.get(IAM));
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
            Response response = invocationBuilder.post(Entity.entity(requestBody, MediaType.APPLICATION_JSON) );
            // If the header is missing, list is null and get(0) throws; the catch then returns
            // null.
            List<Object> list = response.getHeaders().get("x-subject-token");
            return (String) list.get(0);
        } catch (Exception e){
           LOG.error("Failed to get the token", e);

        } finally {
            client.close();
        }
        return null;
    }

    /**
     * Builds the nested request object from configuration, with password as the only auth method
     * and the scope set to the configured project, and serializes it with fastjson.
     */
    private String tokenRquestBody() {
        Project project = new Project(appConf.get(PROJECT_ID));
        Domain domain = new Domain(appConf.get(DOMAIN));
        User user = new User(appConf.get(USER), appConf.get(PASS), domain);
        Password password = new Password(user);
        List<String> methods = new ArrayList<>();
        methods.add("password");
        Identity identity = new Identity(password, methods);
        Scope scope = new Scope(project);
        Auth auth = new Auth(identity,scope);
        Token token = new Token(auth);
        return JSON.toJSONString(token);
    }

    /**
     * Creating the security client with the default certificate and host name checks.
     * @throws Exception
     */
    private ClientBuilder getClientBuilder() throws Exception {
        // init with null key and trust managers makes the TLS context use the JVM's default ones;
        // a new context is created on every call.
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, new SecureRandom());
        } catch (GeneralSecurityException e) {
            LOG.error("Java ssl error", e);
            // Security errors are logged and rethrown, so the caller's catch gets them.
            throw new Exception(e);
        }

        ClientBuilder clientBuilder = ClientBuilder.newBuilder();
        try {
            clientBuilder.sslContext(ctx);
        } catch (Exception e) {
            LOG.error("Java ssl error", e);
            throw new Exception(e);
        }
        return clientBuilder;

    }

    /**
     * Runs only mapAndTable; queueList and popUp are separate entry points that main does not
     * call.
     */
    public static void main(String[] args) {
        mapAndTable();
    }

    public static void queueList(){
        // A new handler reads its token from configuration or from the shared context before
        // listing queues.
        UQueryDataHandler dataHandler = new UQueryDataHandler();
        dataHandler.printAllQues();
    }


    /**
     * Writes the UQuery Data model into json file.
     */
    private void writeJsonFile(UQueryData uQueryData, String fileName) {
        // Map data will be empty, if no result found
        if(!writeDataJsonFile){
            //  If configuration parameter says to not write the json file and any of the three data models is empty then don't write the data into json file
            if(uQueryData.getMapData().size() ==0 || uQueryData.getTableData().size() ==0 || uQueryData.getJunctionDetailData().size() ==0){
                // With the flag on, this check is skipped and a write is always attempted; with it
                // off, a file is written only when all three lists are non-empty.
                return;
            }
        }
        // Relative to the process working directory; mkdirs also creates any missing parents.
        File parent = new File("../jsonData");
        if(!parent.exists()){
            parent.mkdirs();
        }
        File file = new File(parent, fileName+".json");
        try {
            // The name can come from caller input such as monitId, so it is resolved and must stay
            // inside ../jsonData. Example: ../../x resolves outside the folder and is logged and
            // skipped.
            if (!file.getCanonicalFile().toPath().startsWith(parent.getCanonicalFile().toPath())) {
                LOG.error("json file name {} does not resolve inside {}", fileName, parent.getAbsolutePath());
                return;
            }
            // Replaces any existing file with the same name.
            FileUtils.write(file, Util.json(uQueryData));
            LOG.info("json file is written at {}", file.getAbsolutePath());
        } catch (IOException e) {
            LOG.error("failed to write json file", e);
        }
    }

    /**
     * Fetches junction detail for fixed sample inputs and prints the size of each list; getAllCars
     * fills only the junction list.
     */
    public static void popUp() {
        UQueryDataHandler dataHandler = new UQueryDataHandler();
        String startDate = "2017-05-02 08:00:00";
        String endDate = "2017-05-02 09:00:00";
        String monitId= "10300201";
        UQueryData uQueryData = dataHandler.getAllCars(startDate, endDate, monitId);
        boolean copyJson = false;
        // copyJson is fixed at false here, so this copy is made only if that value is changed.
        if(copyJson){
            try {
                File file = new File("uQueryJunctionDetailData.json");
                FileUtils.write(file,Util.json(uQueryData));
                System.out.println("Json copied at " + file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.println(uQueryData.getMapData().size());
        System.out.println(uQueryData.getTableData().size());
        System.out.println(uQueryData.getJunctionDetailData().size());
        System.out.println(uQueryData.getJunctionDetailData());
    }

    /**
     * Fetches map data and one car's table for the same time range into one object for printing;
     * each fetch also tries to save its own JSON file.
     */
    public static void mapAndTable(){
        UQueryDataHandler dataHandler = new UQueryDataHandler();
        String startDate = "2017-05-02 08:00:00";
        String endDate = "2017-05-02 09:00:00";
        String carNumber = "华A0DJ2L";
        UQueryData uQueryData = new UQueryData();
        uQueryData.setMapData(dataHandler.getMapData(startDate, endDate));
        uQueryData.setTableData(dataHandler.getTableData(startDate, endDate, carNumber));
        System.out.println(uQueryData.getMapData().size());
        System.out.println(uQueryData.getTableData().size());
        System.out.println(uQueryData.getMapData());
        System.out.println(uQueryData.getTableData());

    }

}
