/*
 * Tests StartupConfig.getLoaderVal and the typed value sets built from the loader table. A loader
 * row holds newline-separated attribute=value lines under one category. Each value set is read
 * only after its apply() future completes.
 */
package com.solvador.scalar.model

import com.solvador.scalar.h2.ConfigCategories
import org.junit.Assert._
import org.junit.Test
import scala.concurrent.duration._
import scala.util.Try

class LoaderConfigTest {
  import Fixture.await
  Fixture.ready()

  @Test def readsOneStoredAttribute(): Unit = {
    // Lines may end in CRLF, have spaces around the "=", or hold no "=" at all, as with c.
    await(LoaderDao.insert("test", "a = 1\nb=x=y\r\nc"))
    assertEquals("1", await(StartupConfig.getLoaderVal("test", "a")))
    // Only the first "=" splits a line, so b reads as "x=y".
    assertEquals("x=y", await(StartupConfig.getLoaderVal("test", "b", mandatory = true)))
    assertEquals(1, await(LoaderDao.delete("test")))
  }

  @Test def missingAttributesAreEmptyUnlessMandatory(): Unit = {
    // An absent attribute or an absent category gives an empty string when not mandatory.
    assertEquals("", await(StartupConfig.getLoaderVal(ConfigCategories.paths, "nothing")))
    assertEquals("", await(StartupConfig.getLoaderVal("nokey", "nothing")))
    // A mandatory miss fails the future, and its message names both the attribute and the
    // category.
    val e = Try(await(StartupConfig.getLoaderVal(ConfigCategories.paths, "nothing", mandatory = true))).failed.get
    assertTrue(e.getMessage.contains("nothing") && e.getMessage.contains(ConfigCategories.paths))
    assertTrue(Try(await(StartupConfig.getLoaderVal("nokey", "watched", mandatory = true))).isFailure)
  }

  @Test def loadsTheTypedValueSets(): Unit = {
    await(ContainerConfigValues())
    await(PathsConfigValues())
    await(SplConfigValues())
    await(OptionalConfigValues())
    // the values are set once apply() has completed
    assertEquals(Seq("tar.gz" -> "untar", "zip" -> "unzip", "gz" -> "gunzip"), ContainerConfigValues.extMap)
    assertEquals(Vector("tar.gz", "zip", "gz"), ContainerConfigValues.extList)
    // Each mime entry is split at "/" into type and subtype.
    assertEquals(Seq("text" -> "plain", "application" -> "json"), ContainerConfigValues.mimes)
    // Empty items such as the one in "2,,3" are skipped, giving Set(1, 2, 3); the "x" in "bad"
    // leaves that code with an empty set.
    assertEquals(Map("ok" -> Set(0), "fail" -> Set(1, 2, 3), "bad" -> Set()), ContainerConfigValues.exitCodes)
    // permPath keeps its slash, watchedPath gains one, logvault stays as stored, and the absent
    // localvault is "".
    assertEquals(("/data/perm/", "/data/watched/", "/data/vault", ""), (PathsConfigValues.permPath, PathsConfigValues.watchedPath,
      PathsConfigValues.logvault, PathsConfigValues.localvault))
    assertEquals("attributes-value", SplConfigValues.splattributes)
    assertEquals("sysidlevelattr-value", SplConfigValues.sysidlevelattr)
    assertEquals((true, false, 7, 4.minutes, 9.minutes), (OptionalConfigValues.isSandbox, OptionalConfigValues.timed_cache,
      OptionalConfigValues.maxdepth, OptionalConfigValues.loaderTimeout.duration, OptionalConfigValues.lcpDuration))
    // absent or unreadable optional attributes take their defaults, as the vars do before apply()
    await(LoaderDao.delete(ConfigCategories.optional))
    await(LoaderDao.insert(ConfigCategories.optional, "sandbox=true\nmeasuredeep=yes"))
    try {
      val config = new LcpConfig {}
      // "yes" is not read as a boolean, so measuredeep takes its default true; the missing
      // maxconcurrentfutures gives 1000.
      assertEquals((true, 1000), (config.measuredeep, config.maxconcurrentfutures))
      assertEquals((true, true, 20), (await(config.isSandboxFuture), await(config.measuredeepFuture), await(config.maxdepthFuture)))
    } finally {
      await(LoaderDao.delete(ConfigCategories.optional))
      // The fixture's optional row is restored so other tests read the original values.
      await(LoaderDao.insert(ConfigCategories.optional, Fixture.loaderRows.toMap.apply(ConfigCategories.optional)))
    }
  }
}
