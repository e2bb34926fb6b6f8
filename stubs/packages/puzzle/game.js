document.title = "Puzzle ready";
