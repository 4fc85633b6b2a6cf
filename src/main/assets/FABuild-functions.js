// window.FAApp: the hooks the app calls in its pages after each load (WebSectionListener). A hook
// watches the page's elements marked data-faapp="<hook name>" and, when one is clicked, forwards
// to the app's bridges: an AppsFlyer event (appsFlyer), and for cart steps a message to
// scriptMessageHandler. An element's data-faapp-params holds the event's parameters as JSON.
window.FAApp = window.FAApp || (function () {
  var hooks = {
    completeRegistrationEvent: ['af_complete_registration'],
    searchEvent: ['af_search'],
    productView: ['af_content_view'],
    listView: ['af_list_view'],
    addToCart: ['af_add_to_cart', 'addToCart'],
    initiatedCheckout: ['af_initiated_checkout', 'checkout'],
    startedCheckout: ['af_started_checkout', 'checkout'],
    purchase: ['af_purchase', 'addCart'],
    removeFromCart: ['af_remove_from_cart', 'removeCart'],
    signOutClick: ['af_logout'],
    addToBagPopUp: ['af_add_to_bag_popup', 'addToCart']
  };
  var watched = {};
  var app = {};

  function forward(name, element) {
    if (window.appsFlyer) {
      appsFlyer.postMessage(JSON.stringify({
        event: hooks[name][0],
        params: element.getAttribute('data-faapp-params') || '{}'
      }));
    }
    if (hooks[name][1] && window.scriptMessageHandler) {
      scriptMessageHandler.postMessage(hooks[name][1]);
    }
  }

  Object.keys(hooks).forEach(function (name) {
    // Called again on every load: the page keeps one listener per hook.
    app[name] = function () {
      if (watched[name]) return;
      watched[name] = true;
      document.addEventListener('click', function (event) {
        var element = event.target.closest && event.target.closest('[data-faapp="' + name + '"]');
        if (element) forward(name, element);
      }, true);
    };
  });

  // Opens the part of the shop chosen in onboarding (Women, Men, Unisex, Kids).
  app.genderButtonClick = function (section) {
    var element = document.querySelector('[data-faapp-section="' + section + '"]');
    if (element) element.click();
  };

  // Shows the profile picture (a data URI) in #profileId; tapping it lets the user pick another.
  app.addProfilePicture = function (image) {
    var element = document.getElementById('profileId');
    if (!element) return;
    element.setAttribute('src', image);
    element.onclick = function () {
      if (window.profilePicture) profilePicture.openGallery();
    };
  };
  return app;
})();

// window.FABuild.internal: what the app's login scripts call on a page with a login form (the form
// that holds a password field). The submit listener hands the typed login and password to the
// app (auth.save_login) as the form is sent; fillUsernameInLoginForm puts the remembered login in.
window.FABuild = window.FABuild || {};
window.FABuild.internal = window.FABuild.internal || (function () {
  function field(selector) {
    var password = document.querySelector('form input[type=password]');
    return password && (selector ? password.form.querySelector(selector) : password);
  }
  return {
    addLoginSubmitListener: function () {
      var password = field();
      if (!password || password.form.faListening) return;
      password.form.faListening = true;
      password.form.addEventListener('submit', function () {
        var login = field('input[type=email],input[type=text]');
        if (window.auth && login) auth.save_login(login.value, field().value);
      }, true);
    },
    fillUsernameInLoginForm: function (login) {
      var input = field('input[type=email],input[type=text]');
      if (input) input.value = login;
    }
  };
})();
