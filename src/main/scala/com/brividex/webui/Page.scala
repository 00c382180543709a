/*
 * Builds with scalatags one fixed HTML page: the head links two stylesheets, and the body holds an
 * empty div with id main followed by two scripts.
 */
package com.brividex.webui

import scalatags.Text.all._
import scalatags.Text.tags2

object Page {
  val code = tag("code")
  /**
   * Scripts come after the main div, so it already exists when they run; they run in listed order,
   * opt.js before launcher.js.
   */
  val skeleton = html(
    head(
      tags2.title("Test"),
      meta(httpEquiv := "Content-Type", content := "text/html; charset=UTF-8"),
      meta(httpEquiv := "Cache-control", content := "NO-CACHE"),
      meta(name := "viewport", content := "width=device-width, initial-scale=1.0"),
      link(rel := "stylesheet", href := "lib/w3.css"),
      link(rel := "stylesheet", href := "lib/font-awesome/css/font-awesome.min.css")
    ),
    body(
      div(id := "main"),
      script(tpe := "text/javascript", src := "opt.js"),
      script(tpe := "text/javascript", src := "launcher.js")
    )
  )
}
