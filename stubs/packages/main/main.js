console.log("main package from the update server");
