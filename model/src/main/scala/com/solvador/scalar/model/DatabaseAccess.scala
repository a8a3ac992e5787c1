package com.solvador.scalar.model

import com.typesafe.config.{Config => TypeSafeConfig}
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.h2.tools.Server
import slick.jdbc.H2Profile

import scala.concurrent.{ ExecutionContext, Future }

trait DB {
  private[model] def database: H2Profile.backend.DatabaseDef
}

/**
 * Gives a DAO its database and counts each of its calls in MetricsObj.metricRegistry.
 */
trait DatabaseAccess {
  private[model] def db: DB
  private[model] def database = db.database

  private def withMetric[T](counterName: String)(block: => T): T = {
    MetricsObj.metricRegistry.counter(counterName).inc()
    block
  }
  def withRequestMetric[T](counterName: String)(block: => T): T = withMetric(counterName)(block)
  def withCreateMetric[T](counterName: String)(block: => T): T = withMetric(counterName)(block)
  def withUpdateMetric[T](counterName: String)(block: => T): T = withMetric(counterName)(block)
  def withDeleteMetric[T](counterName: String)(block: => T): T = withMetric(counterName)(block)

  // The value of the option, or a failed future with ex when it is None.
  def flat[T](f: Future[Option[T]], ex: Throwable): Future[T] =
    f.flatMap(_.fold[Future[T]](Future.failed(ex))(Future.successful))(ExecutionContext.Implicits.global)

  // The innermost value, or default when any level is None.
  def flatDefault[T](f: Future[Option[Option[T]]], default: T): Future[T] =
    f.map(_.flatten.getOrElse(default))(ExecutionContext.Implicits.global)
}

sealed trait HikariConf extends DB {
  protected def dbUrl: String
  protected def poolName: String
  protected def hikariConfig: TypeSafeConfig

  private lazy val dataSource: HikariDataSource = {
    //set up connection pool
    val config = new HikariConfig()
    // getInt throws if the hikari block lacks maximum-pool, so the error shows up on first
    // database use, not at startup.
    config.setMaximumPoolSize(hikariConfig.getInt("maximum-pool"))
    config.addDataSourceProperty("url", dbUrl)
    config.setDataSourceClassName(StartupConfig.driver)
    config.setPoolName(poolName)
    new HikariDataSource(config)
  }
  //Lazy so that the pool is only created on first use, after the implementing object is initialized
  override lazy private[model] val database = {
    // Slick's connection limit is fixed at 50 here, independent of the maximum-pool size read from
    // configuration.
    H2Profile.api.Database.forDataSource(dataSource, Option(50))
  }
}

private object RulesDatabase extends HikariConf with RunEnvironment {
  override val dbUrl = RunEnvironment.rulesDbUrl
  override val poolName = "lcpRulesdbpool"
  override val hikariConfig: TypeSafeConfig = config.getConfig("hikari")
}

trait RulesDatabaseAccess extends DatabaseAccess {
  /**
   * Referencing the object here initializes it, resolving its URL, when the first implementing
   * instance is constructed.
   */
  override private[model] val db: DB = RulesDatabase
}

private object MonitoringDatabase extends HikariConf with RunEnvironment {
  override val dbUrl = RunEnvironment.monitoringDbUrl
  override val poolName = "lcpMonitoringdbpool"
  override val hikariConfig: TypeSafeConfig = config.getConfig("hikari")
}

trait MonitoringDatabaseAccess extends DatabaseAccess {
  override private[model] val db: DB = MonitoringDatabase
}

private object ConfigDatabase extends HikariConf with RunEnvironment {
  override val dbUrl = RunEnvironment.configDbUrl
  override val poolName = "lcpConfigdbpool"
  override val hikariConfig: TypeSafeConfig = config.getConfig("hikari")
}

trait ConfigDatabaseAccess extends DatabaseAccess {
  override private[model] val db: DB = ConfigDatabase
}

private object OpsDatabase extends HikariConf with RunEnvironment {
  private final val opsDBUrl = RunEnvironment.opsDBUrl
  override val dbUrl = opsDBUrl
  override val poolName = "lcpOpsdbpool"
  override val hikariConfig: TypeSafeConfig = config.getConfig("hikari")
  // Expose an in-memory ops database over TCP when an ops server is required
  if (isOpsServerRequired) {
    val jdbcPrefix = "jdbc:h2:mem:"
    // Object body statements run in order, so this check must stay below opsDBUrl; above it the
    // URL would still be null. The prefix match ignores case, and non-memory URLs never start a
    // TCP server.
    if (opsDBUrl.toLowerCase.startsWith(jdbcPrefix))
      Server.createTcpServer().start()
  }
}

trait OpsDatabaseAccess extends DatabaseAccess {
  override private[model] val db: DB = OpsDatabase
}
