package com.solvador.scalar.model

import java.io.File
import java.net.InetAddress
import com.solvador.scalar.utils.StringUtils._
import com.typesafe.config._
import scala.sys.SystemProperties

object RunEnvironment {
  lazy val NO_SCHEMA_CHECK_FLAG = "noSchemaCheck"
  lazy val ENABLE_SERVER_OPSDB = "inMemOpsServer"
  lazy val sp = new SystemProperties
  // Runs once when the object is first touched: "0" is the default for a flag not given with -D.
  sp.getOrElseUpdate(NO_SCHEMA_CHECK_FLAG, "0")
  sp.getOrElseUpdate(ENABLE_SERVER_OPSDB, "0")
  //DB Related
  private lazy val rulesDBVmArg = "rules.db.url"
  private lazy val monitoringDBVmArg = "monitoring.db.url"
  private lazy val configDBVmArg = "config.db.url"
  private lazy val opsDBVmArg = "ops.db.url"
  private lazy val bundleDBVmArg = "bundle.db.url"
  /**
   * sp returns null for an absent key rather than throwing, so presence is checked here.
   */
  def rulesDbUrl: String = sp(rulesDBVmArg).getOrThrow(new RulesDBUrlNotFoundException(rulesDBVmArg))
  def monitoringDbUrl: String = sp(monitoringDBVmArg).getOrThrow(new MonitoringDBUrlNotFoundException(monitoringDBVmArg))
  def configDbUrl: String = sp(configDBVmArg).getOrThrow(new ConfigDBUrlNotFoundException(configDBVmArg))
  def opsDBUrl: String = sp(opsDBVmArg).getOrThrow(new OpsDBUrlNotFoundException(opsDBVmArg))
  //DB Related

  /* LCP node IP address from where it is running. Must be provided at vm level */
  lazy val LCP_NODE_ID = {
    val vmParm = "lcp.node.id"
    val id = sp(vmParm).getOrThrow(new NodeIDProvidedException(vmParm))
    // Resolved once and cached; a hostname becomes its IP text, and an unresolvable name throws
    // UnknownHostException.
    InetAddress.getByName(id).getHostAddress
  }

  /* C2S instance address. Must be provided at vm level */
  lazy val C2S_NODE_ID = {
    val vmParm = "c2s.node.id"
    val id = sp(vmParm).getOrThrow(new NodeIDProvidedException(vmParm))
    InetAddress.getByName(id).getHostAddress
  }

  /* Load balancer URI supplied during startup */
  lazy val LOAD_BALANCER_URI: Option[String] = {
    val vmParm = "loadbalancer"
    val url = sp(vmParm)
    if (url == null || url.isEmpty()) None else Option(url)
  }

  /* C2S URI supplied during startup */
  lazy val C2S_URI: Option[String] = {
    val vmParm = "c2s"
    val url = sp(vmParm)
    if (url == null || url.isEmpty()) None else Option(url)
  }

  /* Studio URI supplied during startup */
  lazy val STUDIO_URI: String = {
    val vmParm = "gbstudio"
    // Unlike the Option-typed URIs, this is null when -Dgbstudio is absent.
    sp(vmParm)
  }

  /* Name of the system property holding the run id of this LCP node */
  lazy val LCP_RUN_ID = "lcp.run.id" + LCP_NODE_ID

  lazy val OS = sp("os.name").toLowerCase
  lazy val isWindows: Boolean = (OS indexOf "win") >= 0
  lazy val isMac: Boolean = (OS indexOf "mac") >= 0
  lazy val isUnix: Boolean = (OS indexOf "nix") >= 0 || (OS indexOf "nux") >= 0 || (OS indexOf "aix") >= 0
  /* LCP system properties */
  lazy val file_sep = sp.get("file.separator").getOrElse(File.separator)
  /**
   * Always ends in a separator: "/opt/lcp/conf" becomes "/opt/lcp/conf/", and a trailing slash
   * already given is doubled.
   */
  lazy val conf_dir = { //provide lcp.conf while running
    val vmParm = "lcp.conf"
    sp(vmParm).getOrThrow(new ConfLocationNotProvidedException(vmParm))
  } + file_sep
  lazy val home_dir = { // provide lcp.home while running
    val vmParm = "lcp.home"
    sp(vmParm).getOrThrow(new LcpHomeNotProvidedException(vmParm))
  } + file_sep
  lazy val log_dir = { //optional. will default to /tmp/lcplogs while running
    val flag = "lcp.logs"
    val loc = sp(flag)
    if (loc.isNullOrEmpty) {
      val logLoc = "/tmp/lcplogs"
      // Written back so later reads of lcp.logs see the same default.
      sp += (flag -> logLoc)
      logLoc
    } else
      loc
  } + file_sep

  lazy val spl_dir = conf_dir + "spl" + file_sep
  lazy val line_sep = sp.get("line.separator").getOrElse(System.lineSeparator())
  lazy val application_conf = conf_dir + "application.conf"
  lazy val config: com.typesafe.config.Config = {
    // With default options a missing file yields an empty Config, and substitutions stay
    // unresolved.
    ConfigFactory.parseFile(new java.io.File(application_conf))
  }
  lazy val GRAMMAR_FILE_NAME = "grammar.spl"
  lazy val studio_watched_dir = home_dir + "gbstudio" + file_sep

}
trait RunEnvironment {
  /**
   * Every mixer shares one view of the JVM-wide system properties, so a write through one is seen
   * by all.
   */
  def sp = RunEnvironment.sp
  /**
   * Only the exact value "0" keeps the schema check on.
   */
  def isSchemaCheckRequired = sp(RunEnvironment.NO_SCHEMA_CHECK_FLAG) == "0"
  def isOpsServerRequired = sp(RunEnvironment.ENABLE_SERVER_OPSDB) == "1"
  def lcp_node_id = RunEnvironment.LCP_NODE_ID
  def c2s_node_id = RunEnvironment.C2S_NODE_ID
  def loadbalancerUri: Option[String] = RunEnvironment.LOAD_BALANCER_URI
  def c2sUri: Option[String] = RunEnvironment.C2S_URI
  def studioUri: String = RunEnvironment.STUDIO_URI
  def filesep = RunEnvironment.file_sep
  def conf_dir = RunEnvironment.conf_dir
  def home_dir = RunEnvironment.home_dir
  def log_dir = RunEnvironment.log_dir
  def studio_watched_dir = RunEnvironment.studio_watched_dir
  def spl_dir = RunEnvironment.spl_dir
  def line_sep = RunEnvironment.line_sep
  def grammar_file_name = RunEnvironment.GRAMMAR_FILE_NAME
  def OS = RunEnvironment.OS
  def isWindows = RunEnvironment.isWindows
  def isMac = RunEnvironment.isMac
  def isUnix = RunEnvironment.isUnix
  def config = RunEnvironment.config
  def lcpRunID: Long = {
    // Throws NumberFormatException unless the property holds a whole number.
    sp(RunEnvironment.LCP_RUN_ID).toLong
  }
}
