Frontend.start(document.getElementById("main"));
