package com.jetbrains.tbe.config.machine

import java.nio.file.Path

// Loads the config file named by the first argument, prints what it holds, then its written form.
fun main(args: Array<String>) {
    // args[0] is required; without it this throws before loading.
    val config = TbeMachineConfigFactory.fromConfigLocation(Path.of(args[0]))
    println(config)
    config.httpsTrustStore.forEach { println("trusted: ${it.subjectX500Principal}") }
    println("JVM option: ${TbeMachineConfigFactory.intelliJvmOpt}")
    // toConfigData returns bytes, decoded here as UTF-8.
    println(String(TbeMachineConfigFactory.toConfigData(config), Charsets.UTF_8))
}
