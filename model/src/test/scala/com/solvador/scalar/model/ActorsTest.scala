/*
 * Tests the model package's actor helpers: logging through ActorFailureHandler.logger and
 * printAndLog, supervised pool creation through Supervision, restart and shutdown behaviour, and
 * the performance markers computed and logged for each stage of a route. Every test shares the one
 * ActorSystemObj.system. Log output is checked through the logged helper, which waits on a promise
 * filled from the event stream, so the checks do not depend on when the log events are delivered.
 */
package com.solvador.scalar.model

import akka.actor._
import akka.event.Logging.{ Error, Info, LogEvent }
import akka.pattern.ask
import akka.util.Timeout
import com.solvador.scalar.model.failuredefs.ActorFailureHandler
import com.solvador.scalar.model.perfmarker._
import com.solvador.scalar.model.types._
import org.junit.Assert._
import org.junit.Test
import shapeless.tag
import scala.concurrent.Promise
import scala.concurrent.duration._
import scala.reflect.classTag

/**
 * Answers "echo" with its own path without the address, so a test can see where the pool placed it
 * in the actor tree.
 */
class Echo extends Actor with ActorFailureHandler {
  def receive = { case "echo" => sender() ! self.path.toStringWithoutAddress }
}

class ChildMaker extends Supervision {
  /**
   * Builds a two-routee smallest-mailbox pool of Echo actors under the supervisor context that
   * Parent hands in.
   */
  def make(name: String) = createActorWithRouterSmallestMailboxPool(classTag[Echo], name, 2)
}

class Restarting extends Actor with ActorFailureHandler {
  // Creates one Echo child per instance; the count the test reads after a restart shows whether
  // the old instance's child was stopped.
  context.actorOf(Props[Echo])
  def receive = { case "children" => sender() ! context.children.size; case _ => throw new Exception("boom") }
}

class Parent extends Actor {
  def receive = {
    case name: String =>
      val maker = new ChildMaker
      // The context has to be handed to the maker before make, so the pool is created as a child
      // of this Parent.
      maker.expSupervisorContext(context)
      sender() ! ((maker.make(name), maker.getActorRef(name)))
  }
}

class ActorsTest {
  import Fixture.await
  private val system = ActorSystemObj.system
  private implicit val timeout: Timeout = Timeout(10.seconds)

  // The first log event of the given kind whose message passes the check
  private def logged(kind: Class[_ <: LogEvent])(check: String => Boolean)(act: => Unit): String = {
    // The promise is completed with trySuccess, so a second matching event is ignored rather than
    // raising an error.
    val found = Promise[String]()
    val listener = system.actorOf(Props(new Actor {
      def receive = {
        case e: LogEvent if check(e.message.toString) => found.trySuccess(e.message.toString)
        case _ =>
      }
    }))
    // Subscribing before act runs means an event raised by act cannot be missed; the finally block
    // stops the listener on success and on timeout.
    system.eventStream.subscribe(listener, kind)
    try { act; await(found.future) } finally system.stop(listener)
  }

  @Test def logsThroughTheActorSystem(): Unit = {
    assertEquals("[m1] [Gb4Gb Alert via Email] disk full",
      logged(classOf[Error])(_.contains("disk full"))(ActorFailureHandler.logger.error("m1", "disk full", gb4gb = true)))
    assertEquals("started up", logged(classOf[Info])(_ == "started up")(printAndLog("started up")))
    // An Int sent to Echo has no case in its receive, so the test expects an "Unhandled" error
    // naming the receiving actor.
    assertTrue(logged(classOf[Error])(_.startsWith("Unhandled: 42 to Actor[akka://Scalar/user/"))(system.actorOf(Props[Echo]) ! 42).nonEmpty)
  }

  @Test def createsSupervisedActorsAndShutsDown(): Unit = {
    val (pool, child) = await((system.actorOf(Props[Parent], "parent") ? "workers").mapTo[(ActorRef, ActorRef)])
    // getActorRef on the pool's name is expected to return the same ref that make returned.
    assertEquals(pool, child)
    assertTrue(await((pool ? "echo").mapTo[String]).startsWith("/user/parent/workers/"))
    assertTrue(logged(classOf[Error])(_.contains("Actor POST-STOP. Name = /user/parent/workers/"))(system.stop(pool)).nonEmpty)
    // a restarted actor stops the children of its old instance
    val restarting = system.actorOf(Props[Restarting])
    restarting ! "fail"
    // One child, not two: the fresh instance made its own Echo and the old instance's Echo was
    // stopped.
    assertEquals(1, await((restarting ? "children").mapTo[Int]))

    val base = Promise[Any]()
    BaseSystem.basesystemRef = Some(system.actorOf(Props(new Actor { def receive = { case m => base.trySuccess(m) } })))
    val other = ActorSystem("other")
    // shutdown is expected to terminate the given system and send Shutdown to
    // BaseSystem.basesystemRef; the finally block clears that ref so later code does not send to
    // the stub actor.
    try shutdown(other) finally BaseSystem.basesystemRef = None
    assertTrue(other.whenTerminated.isCompleted)
    assertEquals(Shutdown, await(base.future))
  }

  @Test def timesEachStageOfARoute(): Unit = {
    val cmps: CMPS = (tag[CustomerT][String]("c"), tag[ManufacturerT][String]("m"), tag[ProductT][String]("p"), tag[SchemaT][String]("s"))
    val start = ProcessTimeStamp("Start", System.currentTimeMillis - 100, 0)
    val pf = PerfMarker(tag[SplinstanceT][String]("spl1"), List("Start"), "dir/f.log", 5L, List(start), tag[SeenidT][Long](1L), cmps)
    // Compute prepends the stage name to the route; since the Start stamp is 100 ms old, the new
    // entry's time_took is at least 100.
    val computed = new PerfmarkerCompute {}.Compute("Parser", pf, Some(3L))
    assertEquals(List("Parser", "Start"), computed.route)
    assertEquals(Some(3L), computed.stageEntry.head.case_match_count)
    assertTrue(computed.stageEntry.head.time_took >= 100)

    val routed = pf.copy(route = List("Tbl_t", "NS_n", "Start"),
      stageEntry = List(ProcessTimeStamp("Tbl_t", 0, 1), ProcessTimeStamp("NS_n", 0, 1, Some(2L)), start))
    val perfLogger = system.actorOf(Props[PerfMarkerLogger])
    // The logger puts its own name at the front of the route and logs only the file's base name,
    // so "dir/f.log" appears as "f.log".
    assertTrue(logged(classOf[Info])(_.startsWith("spl=spl1, route = List(PerfMarkerLogger, Tbl_t, NS_n, Start)"))(perfLogger ! routed).contains("fname = f.log"))
    // a route too short to hold a namespace stage
    assertTrue(logged(classOf[Error])(_.contains("Exception in PerfMarker logger"))(perfLogger ! pf.copy(route = Nil))
      .contains("route = List()"))
  }
}
