// Stand-in of the host's server: loads the plug-in the way the host does (plugin.xml, plates,
// their mappers, locale files and services, initData) and serves /WebReport/ReportServer, with a
// platform sign-in (op=fs_signin), with Jetty on 127.0.0.1. Settings: host.port (8075), host.env
// (target/env, seeded from host.seed, stubs/env, when missing) and host.plugin (plugin.xml).
package standin;

import com.fr.base.FRContext;
import com.fr.base.platform.msg.AbstractMobileMessageExProvider;
import com.fr.base.platform.msg.Message;
import com.fr.data.core.db.DBUtils;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.fs.FSPlate;
import com.fr.fs.base.entity.PlatformManageModule;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.fs.dao.FSDAOManager;
import com.fr.fs.dao.properties.ScheduleDAOProperties;
import com.fr.fs.fun.impl.AbstractPlateProvider;
import com.fr.general.Inter;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.mobile.fun.impl.AbstractCodeToFsUserProvider;
import com.fr.mobile.push.entity.PushMSGOutputFileAction;
import com.fr.mobile.push.entity.Terminate;
import com.fr.plugin.PluginLoader;
import com.fr.schedule.output.ExtraPushActionManager;
import com.fr.schedule.output.ExtraPushActionProvider;
import com.fr.schedule.output.FileActionList;
import com.fr.schedule.output.ScheduledOutput;
import com.fr.schedule.task.ScheduleTask;
import com.fr.stable.fun.Service;
import com.fr.web.utils.WebUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostServer {
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<FSPlate> plates = new ArrayList<FSPlate>();
    private final List<AbstractCodeToFsUserProvider> codeProviders = new ArrayList<AbstractCodeToFsUserProvider>();
    private final List<AbstractMobileMessageExProvider> messageProviders = new ArrayList<AbstractMobileMessageExProvider>();
    private File env;
    private Server server;

    public static void main(String[] args) throws Exception {
        File env = new File(System.getProperty("host.env", "target/env"));
        if (!env.exists()) {
            seed(new File(System.getProperty("host.seed", "stubs/env")), env);
        }
        int port = Integer.getInteger("host.port", 8075);
        HostServer host = start(env, new File(System.getProperty("host.plugin", "plugin.xml")), port);
        System.out.println("host: http://127.0.0.1:" + port + "/WebReport/ReportServer?op=fs (env " + env.getAbsolutePath() + ")");
        host.server.join();
    }

    /**
     * Copies the seed folder into the env folder.
     */
    public static void seed(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                seed(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static HostServer start(File env, File pluginXml, int port) throws Exception {
        HostServer host = new HostServer();
        host.env = env.getAbsoluteFile();
        FRContext.setCurrentEnv(host.env.getPath());
        FSDAOManager.open(host.env);
        for (Class type : new Class[]{ScheduleTask.class, ScheduledOutput.class, FileActionList.class, PushMSGOutputFileAction.class, Terminate.class}) {
            FSDAOManager.register(type);
        }
        createTerminateTable();
        for (String name : PluginLoader.getLoader().load(pluginXml).getClasses()) {
            Object provider = Class.forName(name).newInstance();
            if (provider instanceof AbstractPlateProvider) {
                host.loadPlate(((AbstractPlateProvider) provider).classForPlate().newInstance());
            } else if (provider instanceof AbstractCodeToFsUserProvider) {
                host.codeProviders.add((AbstractCodeToFsUserProvider) provider);
            } else if (provider instanceof AbstractMobileMessageExProvider) {
                host.messageProviders.add((AbstractMobileMessageExProvider) provider);
            }
        }
        host.server = new Server();
        ServerConnector connector = new ServerConnector(host.server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        host.server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/WebReport");
        context.addServlet(new ServletHolder(host.new ReportServlet()), "/ReportServer");
        host.server.setHandler(context);
        host.server.start();
        return host;
    }

    /**
     * The schedule database's TERMINATE table as older hosts had it, without agentIndex.
     */
    private static void createTerminateTable() throws Exception {
        Connection connection = ScheduleDAOProperties.getInstance().createDatabaseConnection().createConnection();
        try {
            Statement statement = connection.createStatement();
            statement.execute("DROP TABLE TERMINATE IF EXISTS");
            statement.execute("CREATE TABLE TERMINATE (id BIGINT, actionId BIGINT, terminate BIGINT, agentID VARCHAR(255))");
            statement.close();
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    private void loadPlate(FSPlate plate) throws Exception {
        for (ObjectTableMapper mapper : plate.mappers4Register()) {
            FSDAOManager.register(mapper);
        }
        for (String localeFile : plate.getLocaleFile()) {
            Inter.addLocaleFile(localeFile);
        }
        for (Service service : plate.service4Register()) {
            services.put(service.actionOP(), service);
        }
        plate.initData();
        plates.add(plate);
    }

    public void stop() throws Exception {
        server.stop();
    }

    public List<AbstractMobileMessageExProvider> getMessageProviders() {
        return messageProviders;
    }

    /**
     * Runs a schedule task's push outputs now: each push goes, as one JSON, with each terminate and
     * the user names, to every registered push provider, and as a Message to the mobile message
     * providers with the terminal types of its terminates.
     */
    public JSONObject runTask(String taskName) throws Exception {
        List tasks = FSDAOManager.createSession().listByFieldValue(ScheduleTask.class, "name", taskName);
        if (tasks.isEmpty()) {
            throw new IllegalArgumentException("没有该定时任务:" + taskName);
        }
        ScheduleTask task = (ScheduleTask) tasks.get(0);
        FileActionList actionList = task.getScheduledOutput().getOutputFileActionList();
        List actions = FSDAOManager.createSession().listByFieldValue(PushMSGOutputFileAction.class, "actionListId", actionList.getId());
        for (Object item : actions) {
            PushMSGOutputFileAction action = (PushMSGOutputFileAction) item;
            JSONObject json = pushJSON(task, action);
            List<String> users = split(action.getUsers());
            long terminalTypes = 0;
            for (Terminate terminate : action.getTerminate()) {
                terminalTypes |= terminate.getTerminate();
                for (ExtraPushActionProvider provider : ExtraPushActionManager.getProviders()) {
                    provider.doAction(json, terminate, users);
                }
            }
            Message message = new Message("push", action.getId());
            for (AbstractMobileMessageExProvider provider : messageProviders) {
                provider.injectMessageCache(terminalTypes, message);
            }
        }
        JSONObject result = JSONObject.create();
        result.put("task", taskName);
        result.put("actions", actions.size());
        return result;
    }

    private JSONObject pushJSON(ScheduleTask task, PushMSGOutputFileAction action) {
        JSONObject json = JSONObject.create();
        json.put("type", action.getType());
        json.put("title", action.getTitle());
        json.put("content", action.getContent());
        json.put("mediaId", action.getMediaId());
        List<String> files = split(action.getFiles());
        JSONArray filePaths = JSONArray.create();
        for (String file : files) {
            filePaths.put(new File(env, file).getPath());
        }
        json.put("filePaths", filePaths);
        json.put("linkType", action.getLinkType());
        json.put("taskName", task.getName());
        json.put("fireTime", String.valueOf(System.currentTimeMillis()));
        json.put("showType", action.getShowType());
        json.put("currentRes", files.isEmpty() ? "" : files.get(0));
        json.put("withLink", action.getWithLink());
        json.put("groupId", String.valueOf(task.getId()));
        return json;
    }

    private static List<String> split(String joined) {
        List<String> parts = new ArrayList<String>();
        if (joined != null) {
            for (String part : joined.split(",")) {
                if (part.trim().length() > 0) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }

    private class ReportServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) {
            try {
                req.setCharacterEncoding("UTF-8");
                String op = req.getParameter("op");
                if (req.getParameter("code") != null && req.getParameter("sb") != null && signIn(req, res)) {
                    return;
                }
                if ("resource".equals(op)) {
                    resource(req.getParameter("resource"), res);
                } else if ("fs".equals(op)) {
                    platformPage(res);
                } else if ("fs_signin".equals(op)) {
                    platformSignIn(req, res);
                } else if ("schedule".equals(op)) {
                    WebUtils.flushSuccessMessageAutoClose(req, res, runTask(req.getParameter("task")));
                } else if (services.containsKey(op)) {
                    services.get(op).process(req, res, op, null);
                } else {
                    res.setStatus(404);
                    WebUtils.flushFailureMessageAutoClose(req, res, 404, "没有该服务:" + op);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    res.reset();
                    res.setStatus(500);
                    WebUtils.flushFailureMessageAutoClose(req, res, 500, e.getMessage());
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * WeChat's sign-in redirect: the code-to-user provider that can handle it answers; an
         * fs_userName in its answer signs that user in to the session.
         */
        private boolean signIn(HttpServletRequest req, HttpServletResponse res) throws Exception {
            for (AbstractCodeToFsUserProvider provider : codeProviders) {
                if (provider.canHandleRequest(req)) {
                    JSONObject result = provider.dealWithAutoLoginRequest(req, res);
                    String userName = result.optString("fs_userName");
                    if (userName.length() > 0) {
                        req.getSession(true).setAttribute("fr_username", userName);
                    }
                    WebUtils.flushSuccessMessageAutoClose(req, res, result);
                    return true;
                }
            }
            return false;
        }

        /**
         * The platform's sign-in: a user of users.csv with its password is signed in to the session.
         */
        private void platformSignIn(HttpServletRequest req, HttpServletResponse res) throws Exception {
            Long id = UserControl.getInstance().getUser(req.getParameter("fr_username"));
            User user = id == null ? null : UserControl.getInstance().getUser(id);
            if (user == null || !user.getPassword().equals(req.getParameter("fr_password"))) {
                WebUtils.flushFailureMessageAutoClose(req, res, 401, "用户名或密码错误");
                return;
            }
            req.getSession(true).setAttribute("fr_userid", id);
            JSONObject result = JSONObject.create();
            result.put("fr_userid", id);
            WebUtils.flushSuccessMessageAutoClose(req, res, result);
        }

        private void resource(String path, HttpServletResponse res) throws Exception {
            InputStream in = path == null ? null : HostServer.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
            if (in == null) {
                res.sendError(404);
                return;
            }
            String type = path.endsWith(".js") ? "application/javascript;charset=UTF-8" : path.endsWith(".css") ? "text/css;charset=UTF-8"
                    : path.endsWith(".html") ? "text/html;charset=UTF-8" : "application/octet-stream";
            res.setContentType(type);
            OutputStream out = res.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.flush();
        }

        /**
         * The platform page: each plate's web client files and its modules by their locale names.
         */
        private void platformPage(HttpServletResponse res) throws Exception {
            StringBuilder head = new StringBuilder();
            StringBuilder body = new StringBuilder();
            for (FSPlate plate : plates) {
                for (String css : plate.getPlateStyleFiles4WebClient()) {
                    head.append("<link rel=\"stylesheet\" href=\"ReportServer?op=resource&resource=").append(css).append("\">\n");
                }
                for (String js : plate.getPlateJavaScriptFiles4WebClient()) {
                    head.append("<script src=\"ReportServer?op=resource&resource=").append(js).append("\"></script>\n");
                }
                for (PlatformManageModule module : plate.supportPlatformManageModules()) {
                    body.append("<section class=\"fs-module\" data-module=\"").append(module.getName()).append("\"><h2>")
                            .append(Inter.getLocText(module.getName())).append("</h2></section>\n");
                }
            }
            res.setContentType("text/html;charset=UTF-8");
            PrintWriter writer = WebUtils.createPrintWriter(res);
            writer.print("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>管理平台</title>\n" + head
                    + "</head><body>\n" + body + "</body></html>\n");
            writer.flush();
        }
    }
}
