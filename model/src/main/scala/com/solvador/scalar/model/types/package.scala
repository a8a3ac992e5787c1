package com.solvador.scalar.model

import java.sql.Timestamp

import shapeless.tag.@@
import slick.lifted.Rep

package object types {
  trait SysidT
  type Sysid = String @@ SysidT

  trait SeenidT
  type Seenid = Long @@ SeenidT
  // Lets a Slick column of Long be compared with a Seenid (=== seenid) in every DAO.
  implicit def seenidToRep(seenid: Seenid): Rep[Long] = {
    import slick.jdbc.H2Profile.api._
    LiteralColumn[Long](seenid)
  }

  trait ObstsT // observation timestamp
  type Obsts = Timestamp @@ ObstsT

  trait BNameT
  type BundleName = String @@ BNameT

  trait OpsCompT
  type OpsStatus = Boolean @@ OpsCompT

  trait FileCountT
  /**
   * PxFileCount and RxFileCount share the FileCountT tag, so they are one type, and the compiler
   * accepts either where the other is expected.
   */
  type PxFileCount = Int @@ FileCountT
  type RxFileCount = Int @@ FileCountT

  trait SizeT
  /**
   * RxSize and PxSize share SizeT, so they are likewise interchangeable.
   */
  type RxSize = Long @@ SizeT
  type PxSize = Long @@ SizeT

  trait BundleidT
  type Bundleid = String @@ BundleidT

  trait BSeenTimeT
  type BundleSeenTime = Timestamp @@ BSeenTimeT

  trait BPropT
  type BundleProperties = String @@ BPropT

  trait CustomerT
  type Customer = String @@ CustomerT

  trait ManufacturerT
  type Manufacturer = String @@ ManufacturerT

  trait ProductT
  type Product = String @@ ProductT

  trait SchemaT
  type Schema = String @@ SchemaT

  trait SplinstanceT
  type Splinstance = String @@ SplinstanceT

  trait SplWithVersionT
  type SplWithVersion = String @@ SplWithVersionT

  trait CoreT
  type Core = String @@ CoreT

  trait CollectionT
  type Collection = String @@ CollectionT

  trait SpltableT
  type Spltable = String @@ SpltableT

  trait CasstableT
  type Casstable = String @@ CasstableT

  trait IconTypeT
  type IconType = String @@ IconTypeT

  trait NamespaceT
  type Namespace = String @@ NamespaceT

  trait ObjectT
  type ObjectType = String @@ ObjectT

  /**
   * Tuple order is fixed as customer, manufacturer, product, schema; MPS is the same order without
   * the customer.
   */
  type CMPS = (Customer, Manufacturer, Product, Schema)
  type MPS = (Manufacturer, Product, Schema)

  trait MonthT
  type Month = Int @@ MonthT

  // Cassandra Keyspace
  trait KeyspaceT
  type Keyspace = String @@ KeyspaceT

  trait CassClusterT
  /**
   * Because it is a Set, duplicate host strings collapse to one and no host order is kept.
   */
  type CassCluster = Set[String] @@ CassClusterT

  trait CassClusterIdT
  type CassClusterId = Int @@ CassClusterIdT

  // MPS Keyspace
  trait MpsKeyspaceT extends KeyspaceT
  type MpsKeyspace = String @@ MpsKeyspaceT

  // Session in which we are creating prepared inserts
  trait SessionTypeT
  type Session = String @@ SessionTypeT

  // Prepared Statement for binding
  trait PreparedInsertsT
  type PreparedStmt = String @@ PreparedInsertsT

  // Async queries submitted per file
  trait AsyncT
  type Async = String @@ AsyncT

  // File Batch size at a time of event insert
  trait EventBatchCountT
  type EventBatchCount = String @@ EventBatchCountT

  // Cassandra Fetch/Page size during query operation
  trait FetchSizeT
  type FetchSize = String @@ FetchSizeT

  // Cassandra Consistency Level
  trait ConsistencyLevelT
  type ConsistencyLevel = String @@ ConsistencyLevelT

  // Cassandra Host
  trait Host
  type CassHost = String @@ Host

  trait ParseStatusT
  type Pstatus = Boolean @@ ParseStatusT

  trait VaultStatusT
  type Vstatus = Int @@ VaultStatusT
}
