/*
 * Creates child actors under a stored ActorContext and registers each one for death watch, so the
 * owning actor is sent Terminated when a child stops. A per-instance context, set through
 * expSupervisorContext, backs most creation methods. A single process-wide context kept in the
 * companion object backs createActorWithTopLevelContext. Both contexts start as null, so the
 * matching export call must run before any creation method uses it. The variants differ only in
 * how Props is built: a router read from deployment config, a smallest-mailbox pool, a named
 * dispatcher, or a caller-supplied Props.
 */
package com.solvador.scalar.model

import akka.actor.{Props, ActorRef, ActorContext, Actor}
import akka.routing.{SmallestMailboxPool, FromConfig}
import scala.reflect.ClassTag

object Supervision {
  private lazy val logger = Logging(this)
  /**
   * Shared by every Supervision instance; the most recent call to exportTopLevelSupervisorContext
   * replaces any earlier value.
   */
  var lcpTopLevelSupervisorContext: ActorContext = null

  def exportTopLevelSupervisorContext(c: ActorContext) {
    lcpTopLevelSupervisorContext = c
  }
}

/**
 * Provides APIs for the actors to create child actors
 */
trait Supervision extends Logger {
  /**
   * Used by every creation method except createActorWithTopLevelContext, and by getActorRef; null
   * until expSupervisorContext is called.
   */
  var context: ActorContext = null

  def getContext = context
  def expSupervisorContext(c: ActorContext) {
    context = c
  }
  def exportTopLevelSupervisorContext(c: ActorContext) {
    Supervision.exportTopLevelSupervisorContext(c)
  }

  /**
   * FromConfig takes the router type and size from the deployment configuration for the child's
   * path, so creation fails if there is no deployment entry for that path. Only the explicit clazz
   * is read; the implicit ClassTag bound is not used.
   */
  protected def createActorWithRouterFromConfig[T <: Actor : ClassTag](clazz: ClassTag[T], name: String, args: Any*): ActorRef = {
    Supervision.logger.debug(s"going to create actor ${clazz.toString()} with name = $name and args = $args")
    // Empty args selects the no-argument Props; otherwise args are passed positionally to a
    // constructor of the runtime class, which must match them in count and types.
    val actor = if (args.isEmpty) context.actorOf(Props(clazz.runtimeClass).withRouter(new FromConfig()), name = name) else context.actorOf(Props(clazz.runtimeClass, args: _*).withRouter(new FromConfig()), name = name)
    context.watch(actor)
    Supervision.logger.info(s"Supervised Actor $name created with router and path: ${actor.path}")
    actor
  }

  /**
   * count fixes the number of routees; each message goes to the routee with the fewest queued
   * messages.
   */
  protected def createActorWithRouterSmallestMailboxPool[T <: Actor : ClassTag](clazz: ClassTag[T], name: String, count: Int, args: Any*): ActorRef = {
    Supervision.logger.debug(s"going to create actor ${clazz.toString()} with name = $name and args = $args")
    val actor = if (args.isEmpty) context.actorOf(Props(clazz.runtimeClass).withRouter(SmallestMailboxPool(count)), name = name) else context.actorOf(Props(clazz.runtimeClass, args: _*).withRouter(SmallestMailboxPool(count)), name = name)
    context.watch(actor)
    Supervision.logger.info(s"Supervised Actor $name created with router and path: ${actor.path}")
    actor
  }

  /**
   * The dispatcher id must name a dispatcher defined in configuration; it is applied on top of the
   * config-driven router.
   */
  protected def createActorWithRouterDispatcher[T <: Actor : ClassTag](clazz: ClassTag[T], name: String, dispatcher: String, args: Any*): ActorRef = {
    Supervision.logger.debug(s"going to create actor ${clazz.toString()} with name = $name and args = $args")
    val actor = if (args.isEmpty) context.actorOf(Props(clazz.runtimeClass).withRouter(new FromConfig()).withDispatcher(dispatcher), name = name) else context.actorOf(Props(clazz.runtimeClass, args: _*).withRouter(new FromConfig()).withDispatcher(dispatcher), name = name)
    context.watch(actor)
    Supervision.logger.info(s"Supervised Actor $name created with router and path: ${actor.path}")
    actor
  }

  protected def createActor[T <: Actor : ClassTag](clazz: ClassTag[T], name: String, args: Any*): ActorRef = {
    Supervision.logger.debug(s"going to create actor ${clazz.toString()} with name = $name and args = $args")
    val actor = if (args.isEmpty) context.actorOf(Props(clazz.runtimeClass), name = name) else context.actorOf(Props(clazz.runtimeClass, args: _*), name = name)
    context.watch(actor)
    Supervision.logger.info(s"Supervised Actor $name created with path: ${actor.path}")
    actor
  }

  protected def createActorWithTopLevelContext[T <: Actor : ClassTag](clazz: ClassTag[T], name: String, args: Any*): ActorRef = {
    Supervision.logger.debug(s"going to create actor ${clazz.toString()} with name = $name and args = $args")
    // Children created here belong to the exported top-level actor rather than to this instance's
    // actor, so that actor watches them and they are not stopped when this actor stops.
    val actor = if (args.isEmpty) Supervision.lcpTopLevelSupervisorContext.actorOf(Props(clazz.runtimeClass), name = name) else Supervision.lcpTopLevelSupervisorContext.actorOf(Props(clazz.runtimeClass, args: _*), name = name)
    Supervision.lcpTopLevelSupervisorContext.watch(actor)
    Supervision.logger.info(s"Supervised Actor $name created with path: ${actor.path}")
    actor
  }

  protected def createActorWithDispatcher[T <: Actor : ClassTag](clazz: ClassTag[T], name: String, dispatcher: String, args: Any*): ActorRef = {
    Supervision.logger.debug(s"going to create actor ${clazz.toString()} with name = $name and args = $args")
    val actor = if (args.isEmpty) context.actorOf(Props(clazz.runtimeClass).withDispatcher(dispatcher), name = name) else context.actorOf(Props(clazz.runtimeClass, args: _*).withDispatcher(dispatcher), name = name)
    context.watch(actor)
    Supervision.logger.info(s"Supervised Actor $name created with path: ${actor.path}")
    actor
  }

  /**
   * The Props is used exactly as given, so any router or dispatcher must already be set on it.
   */
  protected def createActor(props: Props, name: String): ActorRef = {
    Supervision.logger.debug(s"going to create actor with name = $name ${props.args}")
    val actor = context.actorOf(props, name)
    context.watch(actor)
    Supervision.logger.info(s"Supervised Actor $name created with path: ${actor.path}")
    actor
  }

  def getActorRef(name: String): ActorRef = {
    // Only direct children of context are found, not actors created through
    // createActorWithTopLevelContext.
    context.child(name).get // throws exception if child is absent
  }
}
