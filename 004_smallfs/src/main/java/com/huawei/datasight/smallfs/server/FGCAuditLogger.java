/*
 * Writes audit records for the FGC service to a separate logger named after this class plus
 * ".audit". logAuditEvent formats the fields as tab-separated key=value pairs and passes the line
 * to the chosen LogLevel. Each LogLevel constant logs only when its level is enabled.
 * AuditConstants holds the separators and the process, operation and result strings callers pass
 * in.
 */
package com.huawei.datasight.smallfs.server;

import java.net.InetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class FGCAuditLogger {
  private static final Log AUDITLOG = LogFactory.getLog(FGCAuditLogger.class
      .getName() + ".audit");

  private FGCAuditLogger() {

  }

  /**
   * Pairs are appended in a fixed order, each followed by a tab, the last one included. ugi is
   * left out when the name is null, empty or blank, and addr when the address is null. Example:
   * process "FGCService", no user or address, op "delete", object "/a", status "success" gives
   * process=FGCService, operation=delete, object=/a, result=success, each ending in a tab.
   */
  public static void logAuditEvent(LogLevel logLevel, String processName,
      String op, String userName, InetAddress addr, String opObj,
      String opStatus) {

    // Initial capacity only; longer records grow the builder.
    StringBuilder sb = new StringBuilder(100);
    sb.append("process").append(AuditConstants.KEY_VAL_SEPARATOR)
        .append(processName).append(AuditConstants.PAIR_SEPARATOR);
    if (StringUtils.isNotBlank(userName)) {
      sb.append("ugi").append(AuditConstants.KEY_VAL_SEPARATOR).append(userName)
          .append(AuditConstants.PAIR_SEPARATOR);
    }
    if (addr != null) {
      // InetAddress renders as host name, a slash and the literal IP, with an empty host part when
      // none is known.
      sb.append("addr").append(AuditConstants.KEY_VAL_SEPARATOR)
          .append(addr).append(AuditConstants.PAIR_SEPARATOR);
    }
    sb.append("operation").append(AuditConstants.KEY_VAL_SEPARATOR)
        .append(op).append(AuditConstants.PAIR_SEPARATOR);
    sb.append("object")
        .append(AuditConstants.KEY_VAL_SEPARATOR).append(opObj)
        .append(AuditConstants.PAIR_SEPARATOR);
    sb.append("result")
        .append(AuditConstants.KEY_VAL_SEPARATOR).append(opStatus)
        .append(AuditConstants.PAIR_SEPARATOR);

    logAuditMessage(logLevel, sb.toString());
  }

  /**
   * Lets callers log a free-form line at the given level without the key=value layout.
   */
  public static void logAuditMessage(LogLevel logLevel, String message) {
    logLevel.printLog(message);
  }

  /**
   * Maps each level to the matching commons-logging call on the audit log, guarded by that level's
   * enabled check.
   */
  public enum LogLevel {
    WARN {
      @Override
      public void printLog(Object logMsg) {
        if (AUDITLOG.isWarnEnabled()) {
          AUDITLOG.warn(logMsg);
        }
      }
    },
    ERROR {
      @Override
      public void printLog(Object logMsg) {
        if (AUDITLOG.isErrorEnabled()) {
          AUDITLOG.error(logMsg);
        }
      }
    },
    FATAL {
      @Override
      public void printLog(Object logMsg) {
        if (AUDITLOG.isFatalEnabled()) {
          AUDITLOG.fatal(logMsg);
        }
      }
    },
    DEBUG {
      @Override
      public void printLog(Object logMsg) {
        if (AUDITLOG.isDebugEnabled()) {
          AUDITLOG.debug(logMsg);
        }
      }
    },
    TRACE {
      @Override
      public void printLog(Object logMsg) {
        if (AUDITLOG.isTraceEnabled()) {
          AUDITLOG.trace(logMsg);
        }
      }
    },
    INFO {
      @Override
      public void printLog(Object logMsg) {
        if (AUDITLOG.isInfoEnabled()) {
          AUDITLOG.info(logMsg);
        }
      }
    };

    /**
     * Each constant supplies its own body, so a new level needs a new constant with its own
     * override.
     */
    public abstract void printLog(Object logMsg);
  }

  public static final class AuditConstants {

    private AuditConstants() {

    }

    /**
     * Values for the result field.
     */
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String INIT = "init";
    public static final String INVOKED = "invoked";
    public static final String KEY_VAL_SEPARATOR = "=";
    /**
     * A char, so exactly one tab character is appended.
     */
    public static final char PAIR_SEPARATOR = '\t';
    /**
     * Process and service names, passed as processName or op.
     */
    public static final String FGC_PROCESS = "FGCService";
    public static final String SERVICE_START = "FGCService start";
    public static final String SERVICE_STOP = "FGCService shutdown";
    public static final String SERVICE_MERGE = "merge service";
    public static final String SERVICE_CLEANUP = "cleanup service";
    public static final String SERVICE_DELETE = "delete service";
    public static final String OP_DELETE = "delete";
    public static final String OP_GET = "get";
    public static final String OP_LIST = "list";
    public static final String OP_EXPORTMETA = "exportMeta";
    public static final String OP_IMPORTMETA = "importMeta";
    public static final String OP_CLEANNAMESPACE = "cleanNameSpace";
    public static final String UNAUTHORIZED_USER = "Unauthorized user";
  }

}
