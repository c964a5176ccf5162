// served by GbkJsp: the comment goes when it minifies, the placeholder takes the user's language
var message = "${Testpassed}";
